/*
 * Holds a list of strings parsed from one text value and compares them, case-insensitively,
 * against a single string attribute; order-based comparisons always report false. setValue must
 * run before the other methods, since they read the values array it fills.
 */
package stdata.attribute;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

public class StringArrayAttribute extends ArrayAttribute implements Serializable {
	private static final long serialVersionUID = -5909039306455941037L;
	String[] values;
	
	/**
	 * Whitespace around commas is collapsed first, so "a , b c" becomes "a,b,c" with three values
	 * instead of "a,,,b,c" with empty tokens when spaces are turned into commas. Trailing empty
	 * tokens are dropped by split.
	 */
	@Override
	public void setValue(String strValue) {
		//find if there are spaces or commas, convert them to commas
		strValue = strValue.replaceAll("\\s*,\\s*", ",");
		strValue = strValue.replaceAll(" +", ",");
		
		String[] tokens = strValue.split(",");
		values = new String[tokens.length];
		values = Arrays.copyOf(tokens, tokens.length);
	}

	/**
	 * Only an exact StringAttribute can match, and an empty array returns true.
	 */
	@Override
	public boolean attributeAllEquals(Attribute attr) {
		if (attr.getClass() != StringAttribute.class) {
			return false;
		}
		
		StringAttribute otherAttr = (StringAttribute) attr;
		for (int i = 0; i < values.length; i++) {
			if (!values[i].equalsIgnoreCase(otherAttr.value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false for an empty array or for any other attribute class.
	 */
	@Override
	public boolean attributeAnyEquals(Attribute attr) {
		if (attr.getClass() != StringAttribute.class) {
			return false;
		}
		
		StringAttribute otherAttr = (StringAttribute) attr;
		for (int i = 0; i < values.length; i++) {
			if (values[i].equalsIgnoreCase(otherAttr.value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean attributeAreAllGreaterThanOrEqualTo(Attribute attr) {
		//there is no implied order in a string array
		return false;
	}

	@Override
	public boolean attributeIsAnyGreaterThanOrEqualTo(Attribute attr) {
		//there is no implied group order in a string array
		return false;
	}

	/**
	 * Picks an element uniformly, and an empty array makes nextInt throw.
	 */
	@Override
	public ScalarAttribute getRandomValue(Random random) {
		String randomValue = values[random.nextInt(values.length)];
		return new StringAttribute(randomValue);
	}

	@Override
	public int getLength() {
		return values.length;
	}

	@Override
	public ArrayAttribute calculatePartialDerivative(int timeDifference) {
		return null;
	}

	@Override
	public boolean attributeIsGreaterThanOrEqualsForDuration(ScalarAttribute splitValue, int duration) {
		return false;
	}

	@Override
	public boolean attributeIsLessThanOrEqualsForDuration(ScalarAttribute splitValue, int duration) {
		return false;
	}

	/**
	 * Fills a new array, so changing one copy's array leaves the other alone, while the strings
	 * themselves are shared.
	 */
	@Override
	public StringArrayAttribute deepCopy() {
		StringArrayAttribute newAttr = new StringArrayAttribute();
		newAttr.values = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			newAttr.values[i] = values[i];
		}
		
		return newAttr;
	}
}
