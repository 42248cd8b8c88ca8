/*
 * Wraps a single string that is compared case-insensitively with other string attributes, with no
 * ordering between values.
 */
package stdata.attribute;

import java.io.Serializable;

public class StringAttribute extends ScalarAttribute implements Serializable {
	private static final long serialVersionUID = 2026905532785258204L;
	String value;

	public StringAttribute(String value) {
		this.value = value;
	}

	public StringAttribute() {
		
	}
	
	@Override
	public void setValue(String strValue) {
		value = strValue;
	}

	/**
	 * The exact class check means a subclass instance never matches, and a null value here throws
	 * when compared.
	 */
	@Override
	public boolean attributeEquals(Attribute attr) {
		if (attr.getClass() != StringAttribute.class) {
			return false;
		}
		
		StringAttribute otherAttr = (StringAttribute)attr;
		return value.equalsIgnoreCase(otherAttr.value);
	}

	@Override
	public boolean attributeIsGreaterThanOrEqualTo(Attribute attr) {
		//there are no group ordering semantics implied by a string
		return false;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public StringAttribute deepCopy() {
		StringAttribute newAttr = new StringAttribute();
		newAttr.value = value;
		return newAttr;
	}

	/**
	 * Counts as one element, unlike an array attribute, whose length is its number of values.
	 */
	@Override
	public int getLength() {
		return 1;
	}
}
