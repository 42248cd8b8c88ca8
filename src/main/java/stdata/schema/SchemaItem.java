package stdata.schema;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Shared base of SchemaObject and SchemaRelation. Subclass constructors must create both attribute
 * lists before addAttribute is used.
 */
public class SchemaItem implements Serializable{
	private static final long serialVersionUID = -4557559953941132389L;

	String type;
	volatile ArrayList<SchemaAttribute> attributes;
	ArrayList<SchemaAttribute> fieldedAttributes;
	boolean isObject;
	
	/**
	 * fieldedAttributes stays an in-order subset of attributes only for additions made through
	 * this method. Loader threads add derived attributes while others read the list, so an
	 * addition replaces attributes with a new list instead of changing the one readers hold.
	 */
	public synchronized void addAttribute(SchemaAttribute attribute) {
		ArrayList<SchemaAttribute> added = new ArrayList<SchemaAttribute>(attributes);
		added.add(attribute);
		attributes = added;
		if (SchemaGraph.isFieldedAttribute(attribute)) {
			this.fieldedAttributes.add(attribute);
		}
	}
	
	public String getType() {
		return type;
	}
	
	public ArrayList<SchemaAttribute> getAttributes() {
		return attributes;
	}
	
	public ArrayList<SchemaAttribute> getFieldedAttributes() {
		return fieldedAttributes;
	}
	
	public boolean hasAttribute(String name) {
		for (SchemaAttribute objAttr : attributes) {
			if (objAttr.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public SchemaAttribute getAttributeByName(String name) {
		for (SchemaAttribute attr : attributes) {
			if (attr.getName().equals(name)) {
				return attr;
			}
		}
		return null;
	}
	
	public boolean isObject() {
		return isObject;
	}
	
	// Override Object methods
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SchemaItem other = (SchemaItem) obj;
		if (isObject != other.isObject)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
}
