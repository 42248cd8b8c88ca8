/*
 * Describes one schema attribute: a name, a type string parsed into a field kind and a data type,
 * an ignore flag and an optional value. The constructor parses the type, setValue then converts
 * text according to that type, and toXML writes the attribute back as an XML element whose
 * contents setValue can read again.
 */
package stdata.schema;

import java.io.Serializable;
import java.util.ArrayList;

import stdata.DataType;
import stdata.FieldType;
import stdata.XMLTools;

public class SchemaAttribute implements Serializable {
	private String name;
	private DataType datatype;
	private FieldType fieldtype;
	private boolean ignore;
	private Object value;
	
	public SchemaAttribute (String name, String type, boolean ignore) throws SchemaException{
		this.name = name;
		this.value = null;
		this.ignore = ignore;
		
		setTypes(type);		
	}
	
	/**
	 * Matching is by substring on the lowercased text, so order matters: without a dash the kind
	 * is SCALAR, "array" is tested before "field", and "discrete" or "str" win over "float". For
	 * example "float-array" gives ARRAY of FLOAT and "Vector-3D-Field-Float" gives VECTOR3D_FIELD
	 * of FLOAT. A null type throws NullPointerException.
	 */
	private void setTypes(String type) throws SchemaException {
		type = type.toLowerCase();
		
		if (!type.contains("-")) {
			//then this is a scalar
			fieldtype = FieldType.SCALAR;
		}else {
			//decide if scalar, field, or array
			if (type.contains("array")) {
				fieldtype = FieldType.ARRAY;
			} else if (type.contains("field")) {
				//then this is a scalar field
				if (type.contains("vector")) {
					if (type.contains("2d")) {
						fieldtype = FieldType.VECTOR2D_FIELD;
					} else if (type.contains("3d")) {
						fieldtype = FieldType.VECTOR3D_FIELD;
					} else {
						throw new SchemaException("Unkown field type! " + type);
					}
				} else {
					fieldtype = FieldType.SCALAR_FIELD;
				}
			} else {
				throw new SchemaException("Unknown field type! " + type);
			}
		}

		//decide if discrete or float
		if (type.contains("discrete") || type.contains("str")) {
			datatype = DataType.STRING;
		} else if (type.contains("float")){
			datatype = DataType.FLOAT;
		}else {
			throw new SchemaException("Unknown data type! " + type);
		}

	}
	
	/**
	 * Only SCALAR and ARRAY kinds store a value, and for field kinds the value is left as it was.
	 * Text that is not a number throws NumberFormatException for float types.
	 */
	public void setValue(String value) {
		//we have to get the value from the string that follows
		if (fieldtype == FieldType.SCALAR) {
			if (datatype == DataType.STRING) {
				this.value = value;
			} else if (datatype == DataType.FLOAT) {
				this.value = Float.parseFloat(value);
			}
		} else if (fieldtype == FieldType.ARRAY) {
			// Splits on a comma with any spaces around it, or on a run of spaces, so "1, 2" gives
			// "1" and "2".
			String[] tokens = value.split(" *, *| +");
			
			if (datatype == DataType.STRING) {
				this.value = new ArrayList<String>(tokens.length);
				for (String token : tokens) {
					((ArrayList<String>)this.value).add(token);
				}
			} else if (datatype == DataType.FLOAT) {
				this.value = new ArrayList<Float>(tokens.length);
				for (String token : tokens) {
					((ArrayList<Float>)this.value).add(Float.parseFloat(token));
				}
			}
		}
	}
	
	public String getName() {
		return name;
	}
	
	public DataType getDataType() {
		return datatype;
	}
	
	public FieldType getFieldType() {
		return fieldtype;
	}
	
	public Object getValue() {
		return value;
	}
	
	public boolean getIgnore() {
		return ignore;
	}

	/**
	 * A valueless attribute is written as a self-closing attribute element, and one with a value
	 * uses an attrib element whose array items are joined by commas with no spaces, so a list of
	 * 1.0 and 2.0 is written as 1.0,2.0.
	 */
	public String toXML () {
		String xml = "\t<";
		if (value == null) {
			xml += "attribute ";
		} else {
			xml += "attrib ";
		}
		xml += "name='" + name + "' type='"; 
		xml += XMLTools.dataAndFieldToString(datatype, fieldtype) + "'";
		if (ignore) {
			xml += " ignore='true'";
		}
		
		if (value == null) {
			xml += " />";
		} else {
			xml += ">";
			
			if (fieldtype == FieldType.SCALAR) {
				xml += value.toString();
			} else if (fieldtype == FieldType.ARRAY) {
				int size = ((ArrayList<Object>) value).size();
				for (int i = 0; i < size; i++) {
					Object element = ((ArrayList<Object>) value).get(i);
					xml += element.toString();
					
					if (i < size - 1) {
						xml += ",";
					}
				}
			} else {
				assert false;
			}
			xml += "</attrib>";
		}
		
		return xml;
	}
	
	@Override
	public String toString() {
		return toXML();
	}

	/**
	 * The stored value is not compared, so two attributes differing only in value are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SchemaAttribute other = (SchemaAttribute) obj;
		if (datatype != other.datatype) {
			return false;
		}
		if (fieldtype != other.fieldtype) {
			return false;
		}
		if (ignore != other.ignore) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}
	
}
