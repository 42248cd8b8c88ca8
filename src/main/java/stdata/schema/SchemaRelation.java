/*
 * Relation type in a schema that records the lists of source and target object types it may join,
 * plus an optional reflection value, beside the attributes it gets from SchemaItem.
 */
package stdata.schema;

import java.io.Serializable;
import java.util.ArrayList;

public class SchemaRelation extends SchemaItem implements Serializable {
	private static final long serialVersionUID = 5406959553191651929L;
	
	private ArrayList<String> source_types;
	private ArrayList<String> target_types;
	private String reflection;
	
	public SchemaRelation(String type, String source_type, String target_type, String reflection) {
		
		this.type = type;
		// split does not trim, so a, b yields a and a space-prefixed b; an empty string yields one
		// empty entry.
		String[] sources = source_type.split(",");
		source_types = new ArrayList<String>();
		for (String source : sources) {
			source_types.add(source);
		}
		String[] targets = target_type.split(",");
		target_types = new ArrayList<String>();
		for (String target : targets) {
			target_types.add(target);
		}
		this.reflection = reflection;
		this.isObject = false;
		attributes = new ArrayList<SchemaAttribute>();
		fieldedAttributes = new ArrayList<SchemaAttribute>();
	}

	public ArrayList<String> getSources() {
		return source_types;
	}
	
	public ArrayList<String> getTargets() {
		return target_types;
	}
	
	/**
	 * Matching ignores case, unlike the exact type lookups in SchemaGraph.
	 */
	public boolean containsSource(String query) {
		for (String source : source_types) {
			if (query.equalsIgnoreCase(source)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containsTarget(String query) {
		for (String target: target_types) {
			if (query.equalsIgnoreCase(target)) {
				return true;
			}
		}
		return false;
	}
	
	public String getReflection() {
		return reflection;
	}
	
	public String toXML() {
		String xml = "";
		xml += "<relation type='";
		xml += this.type + "' ";
		xml += "source-type='";
		// Rejoins the lists with commas so SchemaHandler rebuilds the same lists on reading;
		// reflection is written only when non-null.
		for (int i = 0; i < this.source_types.size(); i++) {
			xml += this.source_types.get(i);
			if (i != this.source_types.size()-1) {
				xml += ",";
			}
		}
		xml += "' ";
		xml += "target-type='";
		for (int i = 0; i < this.target_types.size(); i++) {
			xml += this.target_types.get(i);
			if (i != this.target_types.size()-1) {
				xml += ",";
			}
		}
		xml += "' ";
		if (this.reflection != null) {
			xml += "reflection='" + this.reflection + "' ";
		}
		xml += ">\n";
		for (SchemaAttribute attrib : attributes) {
			xml += attrib.toXML() + "\n";
		}
		xml += "</relation>";
		return xml;
	}
	
	public String toString() {
		return toXML();
	}
	
	
}
