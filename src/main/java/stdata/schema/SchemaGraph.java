/*
 * Holds a parsed schema: object types, relation types, top-level attributes, and a name-keyed
 * table of field data types and field kinds. The file constructor hands parsing to SchemaHandler,
 * which fills a separate graph through the add methods and calls finalizeSchema at end of
 * document; this graph then takes over that graph's lists and maps by reference. Lookups by type
 * or name scan the lists in order and return the first match. The random pickers draw types or
 * attributes from a Random the caller supplies. toXML writes the layout SchemaHandler reads back.
 */
package stdata.schema;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import stdata.DataType;
import stdata.FieldType;
import stdata.XMLTools;

public class SchemaGraph implements Serializable {
	private ArrayList<SchemaObject> objects;
	private ArrayList<SchemaRelation> relations;
	private ArrayList<SchemaAttribute> attributes;
	/**
	 * Both maps are filled together by addFieldInfo, so they share one key set; toXML relies on
	 * that to find a field kind for every data entry.
	 */
	private HashMap<String, DataType> fieldData;
	private HashMap<String, FieldType> fieldFields;
	
	/** Set during finalizeSchema. */
	int numLabels;
	/**
	 * Whole-number part of the max_time attribute, set by finalizeSchema; setMaxTime can replace
	 * it later.
	 */
	int maxTime;

	public SchemaGraph() {
		this.objects = new ArrayList<SchemaObject>();
		this.relations = new ArrayList<SchemaRelation>();
		this.attributes = new ArrayList<SchemaAttribute>();
		this.fieldData = new HashMap<String, DataType>();
		this.fieldFields = new HashMap<String, FieldType>();
	}

	/**
	 * Parse errors, schema errors raised by the handler and finalizeSchema failures all surface as
	 * SAXException, while a missing or unreadable file gives IOException.
	 */
	public SchemaGraph(String schemafile) throws IOException, SAXException {
		XMLReader xr = XMLReaderFactory.createXMLReader();
		// Turn off loading of external general and parameter entities, so the reader does not pull
		// in content from outside the schema file.
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SchemaHandler handler = new SchemaHandler();
		xr.setContentHandler(handler);
		xr.setErrorHandler(handler);
		
		try (FileReader r = new FileReader(schemafile)) {
			xr.parse(new InputSource(r));
		}
		
		// The handler has already finalized its graph, so numLabels and maxTime are set; the lists
		// and maps are shared with it rather than copied.
		SchemaGraph schema = handler.getSchema();
		this.objects = schema.objects;
		this.relations = schema.relations;
		this.attributes = schema.attributes;
		this.numLabels = schema.numLabels;
		this.maxTime = schema.maxTime;
		this.fieldData = schema.fieldData;
		this.fieldFields = schema.fieldFields;
	}

	public void addObject(SchemaObject object) {
		objects.add(object);
	}

	public void addRelation(SchemaRelation relation) {
		relations.add(relation);
	}
	
	/**
	 * A repeated name overwrites both the data type and the field kind, keeping the two maps in
	 * step.
	 */
	public void addFieldInfo(String name, DataType type, FieldType field) {
		fieldData.put(name, type);
		fieldFields.put(name, field);
	}
	
	// returns null if name has not been seen in schema
	public DataType getFieldData(String name) {
		return fieldData.get(name);
	}
	
	// returns null if name has not been seen in schema
	public FieldType getFieldField(String name) {
		return fieldFields.get(name);
	}
	
	public ArrayList<SchemaObject> getObjects() {
		return objects;
	}
	
	public ArrayList<SchemaRelation> getRelations() {
		return relations;
	}
	
	public ArrayList<SchemaAttribute> getAttributes() {
		return attributes;
	}
	
	public int getNumClassLabels() {
		return numLabels;
	}
	
	/**
	 * Objects come before relations in the new list; the list is new but holds the same item
	 * instances.
	 */
	public ArrayList<SchemaItem> getAllItems() {
		ArrayList<SchemaItem> allItems = new ArrayList<SchemaItem>();
		allItems.addAll(objects);
		allItems.addAll(relations);
		return allItems;
	}

	public void addAttribute(SchemaAttribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * Searches only top-level attributes, not those attached to objects or relations; the first
	 * exact name match wins.
	 */
	public SchemaAttribute getAttributeByName(String name) {
		for (SchemaAttribute att : attributes) {
			if (att.getName().equals(name)) {
				return att;
			}
		}
		return null;
	}

	public boolean containsObjectType(String type) {
		for (SchemaObject object: objects) {
			if (type.equals(object.getType())) {
				return true;
			}
		}
		return false;
	}

	public boolean containsRelationType(String type) {
		for (SchemaRelation relation: relations) {
			if (relation.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}

	public SchemaObject getObject(String type) {
		for (SchemaObject object: objects) {
			if (object.getType().equals(type)) {
				return object;
			}
		}
		return null;
	}

	public SchemaRelation getRelation(String type) {
		for (SchemaRelation relation: relations) {
			if (relation.getType().equals(type)) {
				return relation;
			}
		}
		return null;
	}

	// returns null if objectType or attributeName is not found
	public SchemaAttribute getObjectAttributeSchema(String objectType, String attributeName) {
		// Checking the type first means an unknown type gives null instead of reaching a null
		// object below.
		if (containsObjectType(objectType)) {
			SchemaObject object = getObject(objectType);
			for (SchemaAttribute attribute : object.getAttributes()) {
				if(attribute.getName().equals(attributeName)) {
					return attribute;
				}
			}
		}
		return null;
	}

	// returns null if relType or attributeName is not found
	public SchemaAttribute getRelationAttributeSchema(String relationType, String attributeName) {
		if (containsRelationType(relationType)) {
			SchemaRelation relation = getRelation(relationType);
			for (SchemaAttribute attribute : relation.getAttributes()) {
				if(attribute.getName().equals(attributeName)) {
					return attribute;
				}
			}
		}
		return null;
	}
	
	/**
	 * An unknown type yields an empty list, never null.
	 */
	public ArrayList<String> getObjectAttributeNames(String objectType) {
		ArrayList<String> attributeNames = new ArrayList<String>();
		if (containsObjectType(objectType)) {
			SchemaObject object = getObject(objectType);
			for (SchemaAttribute attribute : object.getAttributes()) {
				attributeNames.add(attribute.getName());
			}
		}
		return attributeNames;
	}

	public ArrayList<String> getRelationAttributeNames(String relType) {
		ArrayList<String> attributeNames = new ArrayList<String>();
		if (containsRelationType(relType)) {
			SchemaRelation relation = getRelation(relType);
			for (SchemaAttribute attribute : relation.getAttributes()) {
				attributeNames.add(attribute.getName());
			}
		}
		return attributeNames;
	}
	
	/**
	 * Must run after all attributes are added, as SchemaHandler does from endDocument. The
	 * max_time check runs first, so a schema missing both attributes reports only max time.
	 */
	public void finalizeSchema() throws SchemaException {
		SchemaAttribute labels = getAttributeByName("class_labels");
		if (getAttributeByName("max_time") == null) {
			throw new SchemaException("Max time not found while finalizing schema!");
		}
		// max_time must hold a Float; intValue truncates, so 12.9 becomes 12.
		maxTime = ((Float)getAttributeByName("max_time").getValue()).intValue();
		if (getAttributeByName("class_labels") != null) {
			// numLabels is the number of entries in the class_labels list, for example three
			// labels give 3.
			numLabels = ((ArrayList<String>)labels.getValue()).size();
		} else {
			throw new SchemaException("Class labels not found while finalizing schema!");
		}
	}
	
	/**
	 * Assumes a class_labels attribute exists, which finalizeSchema demands.
	 */
	public ArrayList<String> getClassLabels() {
		SchemaAttribute labels = getAttributeByName("class_labels");
		return (ArrayList<String>)labels.getValue();
	}

	// returns -1 if label not found
	public int getClassLabelIndex(String label) {
		ArrayList<String> labels = getClassLabels();
		// Matches by equals, so the index is the label's position in the class_labels list; the
		// second label gives 1.
		return labels.indexOf(label);
	}

	public ArrayList<String> getObjectTypes() {
		ArrayList<String> types = new ArrayList<String>();
		for (SchemaObject object : objects) {
			types.add(object.getType());
		}
		return types;
	}

	public ArrayList<String> getRelationTypes() {
		ArrayList<String> types = new ArrayList<String>();
		for (SchemaRelation relation : relations) {
			types.add(relation.getType());
		}
		return types;
	}
	
	public int getMaxTime() {
		return maxTime;
	}
	
	public void setMaxTime(int maxTime) {
		this.maxTime = maxTime;
	}
	
	public String getRandomItem(boolean isObject, Random random) {
		if (isObject) {
			return getRandomObject(random);
		} else {
			return getRandomRelation(random);
		}
	}
	
	/**
	 * Random.nextInt throws IllegalArgumentException when there are no object types, since its
	 * bound must be positive.
	 */
	public String getRandomObject(Random random) {
		ArrayList<String> types = getObjectTypes();
		return types.get(random.nextInt(types.size()));
	}
	
	public String getRandomRelation(Random random) {
		ArrayList<String> types = getRelationTypes();
		return types.get(random.nextInt(types.size()));
	}
	
	// try to get a random attribute that's not ignored and has the correct field type.
	// Will not try more than 5 times... may return null
	public SchemaAttribute getRandomAttribute(boolean isObject, String type, Random random, FieldType fieldType) {
		// One initial draw plus up to five redraws, at most six in all; draws are with
		// replacement, so a matching attribute can still be missed.
		int numTries = 0;
		int maxNumTries = 5;
		SchemaAttribute attr = null;
		if (isObject) {
			// type must name an existing object, since getObject returns null for an unknown one
			// and the next line dereferences it.
			SchemaObject obj = getObject(type);
			ArrayList<SchemaAttribute> attrs = obj.getAttributes();
			if (attrs.size() > 0) {
				attr = attrs.get(random.nextInt(attrs.size()));
				while ((attr.getFieldType() != fieldType || attr.getIgnore()) && numTries < maxNumTries) {
					attr = attrs.get(random.nextInt(attrs.size()));
					numTries++;
				}
			}
		} else {
			SchemaRelation rel = getRelation(type);
			ArrayList<SchemaAttribute> attrs = rel.getAttributes();
			if (attrs.size() > 0) {
				attr = attrs.get(random.nextInt(attrs.size()));
				while ((attr.getFieldType() != fieldType || attr.getIgnore()) && numTries < maxNumTries) {
					attr = attrs.get(random.nextInt(attrs.size()));
					numTries++;
				}
			}				
		}
		// The loop can stop on a rejected draw once retries run out, so the final candidate is
		// checked again; null also covers an item with no attributes.
		if (attr == null) return null;
		else if (attr.getIgnore() == false && attr.getFieldType() == fieldType) {
			return attr;
		} else {
			return null;
		}
	}
	
	// try to get a fielded attribute
	// Will not try more than 5 times... may return null
	public SchemaAttribute getRandomFieldedAttribute(boolean isObject, String type, Random random) {
		// Same draw-and-retry scheme as getRandomAttribute, but any scalar, 2D vector or 3D vector
		// field kind is accepted, the same set isFieldedAttribute tests.
		int numTries = 0;
		int maxNumTries = 5;
		SchemaAttribute attr = null;
		if (isObject) {
			SchemaObject obj = getObject(type);
			ArrayList<SchemaAttribute> attrs = obj.getAttributes();
			if (attrs.size() > 0) {
				attr = attrs.get(random.nextInt(attrs.size()));
				while (((attr.getFieldType() != FieldType.SCALAR_FIELD && attr.getFieldType() != FieldType.VECTOR2D_FIELD && attr.getFieldType() != FieldType.VECTOR3D_FIELD) || attr.getIgnore()) && numTries < maxNumTries) {
					attr = attrs.get(random.nextInt(attrs.size()));
					numTries++;
				}
			}
		} else {
			SchemaRelation rel = getRelation(type);
			ArrayList<SchemaAttribute> attrs = rel.getAttributes();
			if (attrs.size() > 0) {
				attr = attrs.get(random.nextInt(attrs.size()));
				while (((attr.getFieldType() != FieldType.SCALAR_FIELD && attr.getFieldType() != FieldType.VECTOR2D_FIELD && attr.getFieldType() != FieldType.VECTOR3D_FIELD) || attr.getIgnore()) && numTries < maxNumTries) {
					attr = attrs.get(random.nextInt(attrs.size()));
					numTries++;
				}
			}				
		}
		if (attr == null) return null;
		else if (attr.getIgnore() == false && (attr.getFieldType() == FieldType.SCALAR_FIELD || attr.getFieldType() == FieldType.VECTOR2D_FIELD || attr.getFieldType() == FieldType.VECTOR3D_FIELD)) {
			return attr;
		} else {
			return null;
		}
	}
	
	
	public void writeSchemaToFile(String path) throws IOException {
		// FileWriter replaces any existing file at path with the XML text.
		FileWriter outputStream = new FileWriter(path);
		String xml = this.toXML();
		outputStream.write(xml);
		outputStream.close();
	}
	
	/**
	 * Top-level attributes and field data come before <graph>, and objects come before relations
	 * inside it. This is the element layout SchemaHandler reads back.
	 */
	public String toXML() {
		String xml = "<schema>\n";
		for (SchemaAttribute attrib : this.attributes) {
			xml += attrib.toXML() + "\n";
		}
		// Field-data entries follow HashMap iteration order, so their output order can differ from
		// the order they were added.
		for (String name : this.fieldData.keySet()) {
			xml += "\t<field-data name='" + name + "' type='" + XMLTools.dataAndFieldToString(fieldData.get(name), fieldFields.get(name)) + "' />\n";
		}
		
		xml += "<graph>\n";
		for (SchemaObject obj : this.objects) {
			xml += obj.toXML() + "\n";
		}
		for (SchemaRelation rel : this.relations) {
			xml += rel.toXML() + "\n";
		}
		xml += "</graph>\n</schema>";		
		return xml;
	}
	
	public String toString() {
		return toXML();
	}
	
	/**
	 * SchemaItem.addAttribute uses this test to decide which attributes also go into its
	 * fieldedAttributes list.
	 */
	public static boolean isFieldedAttribute(SchemaAttribute attr) {
		if (attr.getFieldType() == FieldType.SCALAR_FIELD
		|| attr.getFieldType() == FieldType.VECTOR2D_FIELD
		|| attr.getFieldType() == FieldType.VECTOR3D_FIELD) {
			return true;
		} else {
			return false;
		}
	}
	
}
