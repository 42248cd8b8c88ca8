/*
 * Object type in a schema: holds its type name and attributes, is flagged as an object, and writes
 * itself as an object element wrapping each attribute's XML.
 */
package stdata.schema;

import java.io.Serializable;
import java.util.ArrayList;

public class SchemaObject extends SchemaItem implements Serializable {
	private static final long serialVersionUID = 7997657292151937448L;
	
	public SchemaObject(String type) {
		this.type = type;
		attributes = new ArrayList<SchemaAttribute>();
		this.isObject = true;
		fieldedAttributes = new ArrayList<SchemaAttribute>();
	}

	public String toXML() {
		String xml = "";
		xml += "<object type='";
		xml += this.type + "'>\n";
		for (SchemaAttribute attrib : attributes) {
			xml += attrib.toXML() + "\n";
		}
		xml += "</object>";
		return xml;
	}
	public String toString() {
		return toXML();
	}
}
