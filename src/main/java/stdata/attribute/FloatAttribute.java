/*
 * Holds one float value, parsed from text or set directly, and compares it only with other
 * FloatAttribute objects; any other attribute class makes both comparisons return false, and the
 * length is always 1.
 */
package stdata.attribute;

import java.io.Serializable;

public class FloatAttribute extends ScalarAttribute implements Serializable{
	
	private static final long serialVersionUID = -3559454326597668302L;
	
	float value;
	
	public FloatAttribute(float value){
		this.value = value;
	}
	
	public FloatAttribute(){
		
	}

	public void setValue(String strValue){
		// Any case of "nan" becomes "NaN" so Float.parseFloat accepts it; other unparsable text
		// throws NumberFormatException.
		if(strValue.equalsIgnoreCase("nan")){
			strValue = "NaN";
		}
		
		this.value = Float.parseFloat(strValue);		
	}

	@Override
	public boolean attributeEquals(Attribute attr) {
		if(!(attr.getClass() == FloatAttribute.class)){
			return false;
		}else{
			FloatAttribute otherAttr = (FloatAttribute) attr;
			// NaN never equals anything, so two NaN attributes compare unequal.
			return this.value == otherAttr.value;
		}
	}

	@Override
	public boolean attributeIsGreaterThanOrEqualTo(Attribute attr) {
		if(!(attr.getClass() == FloatAttribute.class)){
			return false;
		}else{
			FloatAttribute otherAttr = (FloatAttribute) attr;
			return this.value >= otherAttr.value;
		}	
	}

	
	
	public String toString(){
		return "" + this.value;
	}
	
	public FloatAttribute deepCopy() {
		return new FloatAttribute(this.value);
	}

	@Override
	public int getLength() {
		return 1;
	}

}
