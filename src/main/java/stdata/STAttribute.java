package stdata;

import java.io.Serializable;

import stdata.attribute.Attribute;
import stdata.attribute.FieldAttribute;
import stdata.attribute.FieldTimestep;
import stdata.attribute.FloatArrayAttribute;
import stdata.attribute.FloatAttribute;
import stdata.attribute.FloatScalarFieldAttribute;
import stdata.attribute.FloatVectorFieldAttribute;
import stdata.attribute.StringArrayAttribute;
import stdata.attribute.StringAttribute;

/**
 * Encapsulates the STAttributes that can be attached to graph objects and relations.
 * 
 * To create this class, pass in the datatype and fieldtype params.
 * 
 */
public class STAttribute<T extends Attribute> implements Serializable
{

	/**
	 * Changing this value breaks reading of previously serialized attributes.
	 */
	private static final long serialVersionUID = -605163122665789483L;
	
	private Attribute value;
	private DataType datatype;
	private FieldType fieldtype;
	private String name;
	
	/**
	 * Instantiates a new STAttribute object
	 * 
	 * @param name - the name of the STAttribute
	 * @param datatype - the datatype of the STAttribute
	 * @param fieldtype - the field type of the STAttribute
	 */
	public STAttribute(String name, DataType datatype, FieldType fieldtype) {
		this.datatype = datatype;
		this.fieldtype = fieldtype;
		this.name = name;
		// The value's class follows from the field type, then the data type. An unsupported pair
		// only trips the assert when assertions are enabled; otherwise value stays null.
		if (fieldtype == FieldType.SCALAR) {
			if (datatype == DataType.STRING) {
				value = new StringAttribute();
			}
			else if (datatype == DataType.FLOAT) {
				value = new FloatAttribute();
			}
			else {
				assert false : datatype;
			}
		}
		else if (fieldtype == FieldType.ARRAY) {
			if (datatype == DataType.STRING) {
				value = new StringArrayAttribute();
			}
			else if (datatype == DataType.FLOAT) {
				value = new FloatArrayAttribute();
			}
			else {
				assert false : datatype;
			}
		}
		else if(fieldtype == FieldType.SCALAR_FIELD) {
			// Scalar fields exist only for FLOAT data.
			if(datatype == DataType.FLOAT) {
				value = new FloatScalarFieldAttribute(datatype);
			}
			else {
				assert false : datatype;
			}
		}
		
		else if(fieldtype == FieldType.VECTOR2D_FIELD
				|| fieldtype == FieldType.VECTOR3D_FIELD) {
			// 2-D and 3-D vector fields share one class; the component count is set on each
			// timestep.
			if(datatype == DataType.FLOAT) {
				value = new FloatVectorFieldAttribute(datatype);
			}
			else {
				assert false : datatype;
			}
		}
		
		else {
			assert false : fieldtype;
		}
	}
	
	/**
	 * Allows the caller to determine whether this attribute is a field attribute
	 *
	 * @return true if this attribute has a field data type, false otherwise
	 */
	public boolean isFielded() {
		if(fieldtype == FieldType.SCALAR_FIELD
				|| fieldtype == FieldType.VECTOR2D_FIELD
				|| fieldtype == FieldType.VECTOR3D_FIELD) {
			return true;
		}
		else return false;
	}
	
	
	/**
	 * Returns a deep copy of the STAttribute.
	 * 
	 * @return a deep copy of the same STAttribute
	 */
	public STAttribute deepCopy() {
		// The constructor builds a fresh empty value, which is then replaced by a copy of this
		// one.
		STAttribute newAttribute = new STAttribute(this.name,this.datatype,this.fieldtype);
		Attribute newValue = this.value.deepCopy();
		newAttribute.setValue(newValue);
		return newAttribute;
	}
	
	/**
	 * 
	 * 
	 * @return the field type of this STAttribute
	 */
	public FieldType getFieldType() {
		return fieldtype;
	}

	/**
	 * 
	 * @return the data type of this STAttribute
	 */
	public DataType getDataType() {
		return datatype;
	}

	/**
	 * 
	 * @return the name of this STAttribute
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the Attribute value of this STAttribute
	 */
	@SuppressWarnings("unchecked")
	public T getValue() {
		return (T) value;
	}

	/**
	 * 
	 * @return the number of timesteps of this STAttribute
	 */
	public int getLength() {
		// This delegates to the value; for fields it is the number of timesteps.
		return value.getLength();
	}

	/**
	 * Sets this STAttribute's value by converting a string value into the appropriate typed value
	 * 
	 * @param strValue - the string value to convert
	 */
	public void setValueByString(String strValue)
	{	
		value.setValue(strValue);
	}

	/**
	 * @param value - the Attribute to set the STAttribute's value to
	 */
	public void setValue(Attribute value) {
		this.value = value;
	}

	public void addTimestep(FieldTimestep timestep) {
		// A non-fielded attribute ignores the timestep and only prints a message on standard
		// error.
		if(fieldtype == FieldType.ARRAY || fieldtype == FieldType.SCALAR) {
			System.err.println("Trying to add a timestep to a non fielded attribute");
			return;
		}
		
		else {
			((FieldAttribute) value).addValue(timestep);
		}
	}

	public FieldTimestep getTimestep(int tsIdx) {
		// This returns null for non-fielded attributes, so callers check the field type first.
		if(fieldtype == FieldType.ARRAY || fieldtype == FieldType.SCALAR) {
			System.err.println("Trying to access a timestep from a non fielded attribute!");
			return null;
		}
		else {
			return ((FieldAttribute)value).getTimestep(tsIdx);
		}
	}

	@Override
	public String toString() {
		return name + " = " + value.toString();	
	}
	
}
