/*
 * Builds a SchemaGraph from SAX events. Start tags check their XML attributes and push a new
 * schema attribute, object or relation onto a stack, and text between tags collects in a buffer.
 * End tags pop the item and attach it to the graph or, for nested attribute elements, to the
 * object or relation beneath it. Field-data elements go straight into the graph's field tables. At
 * end of document the graph is finalized, and errors surface as SAXException with the line number
 * when a locator is known.
 */
package stdata.schema;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import stdata.DataType;
import stdata.FieldType;

public class SchemaHandler extends DefaultHandler {
	private StringBuffer value = new StringBuffer();
	private SchemaGraph schema;
	private Stack<Object> elements; // So we can push an object or relation,
									// then add to it.
	private Locator locator;
	
	public SchemaHandler() {
		schema = new SchemaGraph();
		elements = new Stack<Object>();
		locator = null;
	}
	
	/**
	 * Lets parsing add to an existing graph; endDocument then finalizes that graph.
	 */
	public SchemaHandler(SchemaGraph schema) {
		this.schema = schema;
		elements = new Stack<Object>();
		locator = null;
	}
	
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}
	
	/* SAX Event Handlers */
	
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		// Reset the value.
		value.delete(0, value.length());

		// Unknown tags are rejected; schema and graph are only containers, push nothing, and are
		// ignored by endElement too.
		try {
			if (name.equals("schema")) {
				// Do nothing!
			} else if (name.equals("graph")) {
				// Do nothing!
			} else if (name.equals("attrib") || name.equals("attribute")) {
				String attr_name = atts.getValue("name");
				String attr_type = atts.getValue("type");
	
				if (attr_name == null) {
					formatAndRaiseException("Missing name attribute!");
				}
				else if (attr_type == null) {
					formatAndRaiseException("Missing type attribute!");
				}
				
				// Only the exact string true marks the attribute ignored; any other value, or
				// none, leaves it false.
				String ignored = atts.getValue("ignore");
				boolean ignoreBool = false;
				if (ignored != null && ignored.equals("true")) {
					ignoreBool = true;
				}
				SchemaAttribute attribute = new SchemaAttribute(attr_name, attr_type, ignoreBool);
	
				if (attribute.getDataType() == null) {
					formatAndRaiseException("Unknown data type in " + name + ": " + atts.getValue("type"));
				}
				
				elements.push(attribute);
			} else if (name.equals("object")) {
				String type = atts.getValue("type");
				if (type == null) {
					formatAndRaiseException("Missing object type");
				}
				
				SchemaObject object = new SchemaObject(type);
	
				elements.push(object);
			} else if (name.equals("relation")) {
				String type = atts.getValue("type");
				String source_type = atts.getValue("source-type");
				String target_type = atts.getValue("target-type");
				// reflection is optional and may be null; SchemaRelation.toXML leaves it out in
				// that case.
				String reflection = atts.getValue("reflection");
				
				if (type == null) {
					formatAndRaiseException("Missing type attribute!");
				}
				if (source_type == null) {
					formatAndRaiseException("Missing source_type attribute!");
				}
				if (target_type == null) {
					formatAndRaiseException("Missing target_type attribute!");
				}
	
				SchemaRelation relation = new SchemaRelation(type, source_type, target_type, reflection);
				
				elements.push(relation);
			} else if (name.equals("field-data")) {
				String fieldName = atts.getValue("name");
				String type = atts.getValue("type");
				if (fieldName == null) {
					formatAndRaiseException("Missing name attribute!");
				}
				if (type == null) {
					formatAndRaiseException("Missing type attribute!");
				}
				
				// Two tokens give a scalar field. Four tokens give a vector field when the second
				// token is vector and the fourth is 2d or 3d, and stay scalar with any other
				// second token. Only a first token of float is accepted, so float-x yields FLOAT
				// with SCALAR_FIELD.
				String[] tokens = type.split("-");
				if (tokens.length != 2 && tokens.length != 4) {
					formatAndRaiseException("Unknown type in field-data! Unexpected number of -'s. Given " + type);
				}
				
				FieldType field = FieldType.SCALAR_FIELD;
				if (tokens.length == 4 && tokens[1].equalsIgnoreCase("vector")) {
					if (tokens[3].equalsIgnoreCase("2d")) {
						field = FieldType.VECTOR2D_FIELD;
					} else if (tokens[3].equalsIgnoreCase("3d")) {
						field = FieldType.VECTOR3D_FIELD;
					} else {
						formatAndRaiseException("Unsure how to handle field-data type: " + type);
					}
				}
				
				if (tokens[0].equalsIgnoreCase("float")) {
					schema.addFieldInfo(fieldName, DataType.FLOAT, field);
				} else if (tokens[0].equalsIgnoreCase("int") || tokens[0].equalsIgnoreCase("integer")) {
					formatAndRaiseException("Integer fields not supported, please specify a float field for " + fieldName);
				} else if (tokens[0].equalsIgnoreCase("string")) {
					formatAndRaiseException("String fields not supported, but " + fieldName + " has type string");
				} else {
					formatAndRaiseException("Uknown type on field data " + fieldName);
				}
				
			} else {
				formatAndRaiseException("Unknown tag <" + name + ">");
			}
		} catch (Exception e) {
			// Only an exception of exactly class SAXException, such as one from
			// formatAndRaiseException, passes through unchanged; anything else, subclasses
			// included, is rewrapped with the prefix and line number.
			if (e.getClass() == SAXException.class) {
				throw (SAXException)e;
			} else {
				formatAndRaiseException(e.getMessage());
			}
		}
	}
	
	public void endElement(String uri, String name, String qName) throws SAXException {
		try {
			// attrib is a top-level schema attribute whose text content becomes its value;
			// attribute, handled below, belongs to the enclosing object or relation and gets no
			// text value here.
			if (name.equals("attrib")) {
				SchemaAttribute attribute = (SchemaAttribute) elements.pop();
				
				attribute.setValue(value.toString());
				
				schema.addAttribute(attribute);
			} else if (name.equals("object")) {
				SchemaObject object = (SchemaObject) elements.pop();
	
				schema.addObject(object);
			} else if (name.equals("relation")) {
				SchemaRelation relation = (SchemaRelation) elements.pop();
	
				schema.addRelation(relation);
			} else if (name.equals("attribute")) {
				SchemaAttribute attribute = (SchemaAttribute) elements.pop();
	
				// The object or relation stays on the stack until its own end tag, so peek finds
				// the attribute's owner; with assertions off, an owner of any other kind drops the
				// attribute.
				if (elements.peek() instanceof SchemaObject) {
					((SchemaObject)elements.peek()).addAttribute(attribute);
				} else if (elements.peek() instanceof SchemaRelation) {
					((SchemaRelation)elements.peek()).addAttribute(attribute);
				} else {					
					assert false;
				}
			}
		} catch (Exception e) {
			formatAndRaiseException(e.getMessage());
		}
	}
	
	/**
	 * SAX may deliver one text node across several calls, so chunks are appended until the next
	 * start tag clears the buffer.
	 */
	public void characters(char ch[], int start, int length) {
		// Accumulate the value.
		for (int i = start; i < start + length; i++) {
			value.append(ch[i]);
		}
	}
	
	public void endDocument() throws SAXException {
		try {
			schema.finalizeSchema();
		} catch (SchemaException e) {
			formatAndRaiseException(e.getMessage());
		}
	}
	
	public SchemaGraph getSchema() {
		return schema;
	}
	
	private void formatAndRaiseException(String ex) throws SAXException {
		ex = "Schema parsing error: " + ex;
		if (locator != null) {
			ex += " (Line number: " + locator.getLineNumber() + ")";
		} else {
			ex += " (unknown line number; no locator available!)";
		}
		throw new SAXException(ex);
	}
}
