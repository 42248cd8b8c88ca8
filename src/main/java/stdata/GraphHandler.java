/*
 * Builds a Data of graphs from SAX events on the XML graph format, checking each element against a
 * SchemaGraph. startElement pushes the new graph, object, relation, attribute, field-data element
 * or timestep onto one stack, and endElement pops it and attaches it to the element now on top, so
 * nesting in the file decides ownership. Relations are held until their graph closes, then checked
 * against that graph's object IDs. Timesteps that name a datasource keep only their members until
 * endDocument copies values from the matching top-level field. Every error becomes a SAXException
 * carrying the parser's line number.
 */
package stdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import stdata.attribute.ArrayAttribute;
import stdata.attribute.FieldAttribute;
import stdata.attribute.FieldTimestep;
import stdata.attribute.FloatScalarFieldTimestep;
import stdata.attribute.FloatVectorFieldTimestep;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;

/**
 * Parser for graphs stored in XML format
 */
public class GraphHandler extends DefaultHandler
{
	/**
	 * Open elements, innermost on top: STGraph, then STObject or STRelation, then STAttribute,
	 * then a FieldTimestep; field-data elements push their STAttribute directly.
	 */
	private Stack<Object> elements;
	/**
	 * Result, created without a schema and filled one graph at a time as each graph element ends.
	 */
	private Data graphs;
	private SchemaGraph schema;
	/**
	 * Relations and their reflections read in the current graph, cleared when that graph closes.
	 */
	private ArrayList<STRelation> relations;
	/**
	 * Top-level field-data values keyed by element name, looked up by datasource name in
	 * endDocument.
	 */
	private HashMap<String, FieldAttribute> fieldData;
	/**
	 * Datasource name from the latest timestep that named a known field-data element; cleared when
	 * an object ends.
	 */
	private String internal;
	/**
	 * True while inside a field-data element, whose timesteps take values only and use
	 * fieldDataSize.
	 */
	private boolean fieldDataTimestep;
	private String fieldDataSize;
	/**
	 * Fields that named a datasource, grouped by that name, waiting for their values in
	 * endDocument.
	 */
	private HashMap<String, ArrayList<FieldAttribute>> fieldsByDatasource ;
	/**
	 * Character data of the element being read; every startElement resets it, so it holds the text
	 * since the most recent start tag.
	 */
	private StringBuffer value;
	private Locator locator;
	
	/**
	 * A null schema only prints a warning here, though every event method consults the schema.
	 */
	public GraphHandler(SchemaGraph schema)
	{
		elements = new Stack<Object>();
		graphs = new Data();
		this.schema = schema;
		relations = new ArrayList<STRelation>();
		value = new StringBuffer();
		this.internal = null;
		this.fieldsByDatasource = new HashMap<String, ArrayList<FieldAttribute>>();
		this.fieldDataTimestep = false;
		this.fieldData = new HashMap<String, FieldAttribute>();
	
		if (schema == null)
		{
			System.err.println("GraphHandler was created without a schema!");
		}
	}

	public void setDocumentLocator(Locator locator)
	{
        this.locator = locator;
    }
	
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException
	{
		value.delete(0, value.length());
		
		try
		{
			// Tests run in this order: the root, a schema field-data name, graph, object type,
			// relation type, timestep, then attribute names of the enclosing item, so a name
			// matched by an earlier test is never read as a later kind.
			if (name.equals("graphs"))
			{
				// do nothing
			}
			else if(schema.getFieldData(name) != null)
			{
				fieldDataTimestep = true;
				// The size is kept until the field-data element ends and is applied to each of its
				// timesteps.
				fieldDataSize = atts.getValue("size");
				if(fieldDataSize == null)
				{
					formatAndRaiseException("Missing size attribute!");	
				}

				// The attribute's data and field types come from the schema's field-data entry.
				elements.push(new STAttribute(name, schema.getFieldData(name), schema.getFieldField(name)));
			}
			else if (name.equals("graph"))
			{
				// New graph starts
				String id = atts.getValue("id");
				String label = atts.getValue("class_label");
				String start = atts.getValue("start_time");
				String end = atts.getValue("end_time");
				
				// All four graph attributes are required, and start_time and end_time must parse
				// as int, else the NumberFormatException is rewrapped by the catch below.
				if((id == null) || (label == null) || (start == null) || (end == null))
				{
					formatAndRaiseException("Missing attribute in graph tag!");
				}

				int start_time = Integer.parseInt(start);
				int end_time = Integer.parseInt(end);
				elements.push(new STGraph(id, label, start_time, end_time, schema));
			}
			else if (schema.containsObjectType(name))
			{
				// New object starts
				String start = atts.getValue("start_time");
				String end = atts.getValue("end_time");

				if(start == null)
				{
					formatAndRaiseException("Missing start_time attribute!");
				}
				
				if(end == null)
				{
					formatAndRaiseException("Missing end_time attribute!");
				}

				int start_time = Integer.parseInt(start);
				int end_time = Integer.parseInt(end);
				String id = atts.getValue("id");
				
				if(id == null)
				{
					formatAndRaiseException("Missing id attribute!");
				}				

				STObject obj = new STObject(id,name,start_time,end_time,schema.getObject(name));
				elements.push(obj);
			}
			else if (schema.containsRelationType(name))
			{
				// New relation starts
				String source = atts.getValue("source");
				String target = atts.getValue("target");
				String start = atts.getValue("start_time");
				String end = atts.getValue("end_time");
				
				if(source == null)
				{
					formatAndRaiseException("Missing source attribute!");
				}
				
				if(target == null)
				{
					formatAndRaiseException("Missing target attribute!");
				}
				
				if(start == null)
				{
					formatAndRaiseException("Missing start_time attribute!");
				}
				
				if(end == null)
				{
					formatAndRaiseException("Missing end_time attribute!");
				}		

				int start_time = Integer.parseInt(start);
				int end_time = Integer.parseInt(end);
				// The reflection type name is looked up so the STRelation carries the schemas of
				// both the relation and its reflection.
				String reflection = schema.getRelation(name).getReflection();

				elements.push(new STRelation(name, source, target, start_time, end_time, 
						schema.getRelation(name), schema.getRelation(reflection)));

			}
			else if(name.equals("timestep"))
			{
				// A timestep must sit directly inside an attribute; that attribute's field type
				// picks scalar or vector storage below.
				FieldType fieldtype = ((STAttribute) elements.peek()).getFieldType();
				
				String corner = atts.getValue("corner");
				String size = atts.getValue("size");
				String dx = atts.getValue("dx");
				String dy = atts.getValue("dy");
				String dz = atts.getValue("dz");
				
				if(this.fieldDataTimestep)
				{
					size = this.fieldDataSize;
					corner = this.fieldDataSize;
				}
				
				if(corner == null)
				{
					formatAndRaiseException("Missing corner in a timestep!");
				}
				
				if(size == null)
				{
					formatAndRaiseException("Missing size in a timestep!");
				}
				
				if(dx == null)
				{
					formatAndRaiseException("Missing dx in a timestep!");
				}
				
				if(dy == null)
				{
					formatAndRaiseException("Missing dy in a timestep!");
				}
				
				// A datasource naming a declared field-data element marks the enclosing field as
				// fed from it; other datasource values are ignored.
				if(schema.getFieldData(atts.getValue("datasource")) != null)
				{
					internal = atts.getValue("datasource");
				}

				// Example: corner "0,0,0" and size "4,4,2" give intCorners {0,0,0} and intSizes
				// {4,4,2}, and three sizes make dz required.
				String[] corners = corner.split(",");
				String[] sizes = size.split(",");
				
				if (sizes.length == 3 && dz == null)
				{
					formatAndRaiseException("Missing dz in a timestep!");
				}
				// convertListToFloat returns null for a missing list, so a 2D timestep passes a
				// null dzArray.
				float[] dxArray = convertListToFloat(dx);
				float[] dyArray = convertListToFloat(dy);
				float[] dzArray = convertListToFloat(dz);
				// Checked only when assertions are enabled; otherwise fewer sizes than corners
				// ends in ArrayIndexOutOfBoundsException, which the catch converts to a
				// SAXException.
				assert(corners.length == sizes.length);
				int[] intCorners = new int[corners.length];
				int[] intSizes = new int[sizes.length];
				for (int i=0; i < corners.length; i++)
				{
					intCorners[i] = Integer.parseInt(corners[i]);
					intSizes[i] = Integer.parseInt(sizes[i]);
				}					
				
				
				if(fieldtype == FieldType.SCALAR_FIELD)
				{
					elements.push(new FloatScalarFieldTimestep(intCorners,intSizes,dxArray,dyArray,dzArray));
				}
				else //vector field
				{
					// VECTOR2D_FIELD gives two components and every other non-scalar field type
					// gives three.
					int vectorSize;
					if (fieldtype == FieldType.VECTOR2D_FIELD)
						vectorSize = 2;
					else
						vectorSize = 3;
					elements.push(new FloatVectorFieldTimestep(intCorners, intSizes, vectorSize, dxArray, dyArray, dzArray));
				}
			}

			else
			{
				String objectType;
				ArrayList<String> validAttributes;

				// Any other tag must be an attribute declared in the schema for the enclosing
				// object's or relation's type.
				if (elements.peek() instanceof STObject)
				{
					objectType = ((STObject) elements.peek()).getType();
					validAttributes = schema.getObjectAttributeNames(objectType);

					if (validAttributes.contains(name))
					{
						SchemaAttribute attributeSchema = schema.getObjectAttributeSchema(objectType, name);
						STAttribute attribute = createAttribute(attributeSchema);
						elements.push(attribute);
					}
					else
					{
						formatAndRaiseException("Unknown attribute trying to be assigned to an object (" + objectType + "), valid attributes are " + validAttributes.toString() + " but we have <" + name + ">");
					}
				}
				else if (elements.peek() instanceof STRelation)
				{
					String relationType = ((STRelation) elements.peek()).getType();
					validAttributes = schema.getRelationAttributeNames(relationType);

					if (validAttributes.contains(name))
					{
						SchemaAttribute attributeSchema = schema.getRelationAttributeSchema(relationType, name);
						STAttribute attribute = createAttribute(attributeSchema);
						elements.push(attribute);
					}
					else
					{
						formatAndRaiseException("Unknown attribute trying to be assigned to a relation (" + relationType + "), valid attributes are " + validAttributes.toString() + " but we have <" + name + ">");
					}			
				}
				else
				{
					formatAndRaiseException("Unknown tag <" + name + ">");
				}
			}
		}
		catch (Exception e)
		{
            // Only an exact SAXException, as thrown by formatAndRaiseException, passes through
            // unchanged, which avoids a second prefix; anything else, such as
            // NumberFormatException or ClassCastException from malformed input, is rewrapped with
            // its message and the line number.
            if(e.getClass() == SAXException.class)
            {
            	throw (SAXException) e;
            }
            else
            {
                formatAndRaiseException(e.getMessage());
            }
		}
	}

	public void endElement(String uri, String name, String qName) throws SAXException
	{
		try
		{
			if (name.equals("graphs"))
			{
				// do nothing
			}
			else if(schema.getFieldData(name) != null)
			{
				// The finished field-data value is stored under its element name for datasource
				// lookups in endDocument.
				this.fieldDataTimestep = false;
				FieldAttribute data = (FieldAttribute) ((STAttribute) elements.pop()).getValue();
				this.fieldData.put(name, data);	
				this.fieldDataSize = null;
			}
			else if (name.equals("graph"))
			{
				STGraph graph = (STGraph) elements.pop();

				// Each held relation, reflections included, needs both endpoints among this
				// graph's objects, and is then attached to its source object and to the graph.
				for (STRelation relation : relations)
				{
					if (graph.getObjectByID(relation.getSource()) == null)
					{
						formatAndRaiseException("Source object for relation " + relation.getType() + " does not exist in graph! Source ID is " + relation.getSource());
					}
					if (graph.getObjectByID(relation.getTarget()) == null)
					{
						formatAndRaiseException("Target object for relation " + relation.getType() + " does not exist in graph! Target ID is " + relation.getTarget());
					}
					
					graph.getObjectByID(relation.getSource()).addRelation(relation);
					graph.addRelation(relation);
				}
				// Clearing keeps relations from leaking into the next graph; a repeated graph ID
				// makes addGraph throw, and the catch rewraps it.
				relations.clear();
				graphs.addGraph(graph);
			}
			else if (schema.containsObjectType(name))
			{
				// The enclosing element must be the graph, and a repeated object ID in it is an
				// error.
				STObject object = (STObject) elements.pop();
				try
				{
					((STGraph) elements.peek()).addObject(object);
				}
				catch (DuplicateItemException e)
				{
					String ex = "Duplicate object ID encounted! Object type " + name + " and id " + object.getID();
	                formatAndRaiseException(ex);
				}
				
				//Not an internal object after it's ended
				internal = null;
			}
			else if (schema.containsRelationType(name))
			{
				STRelation relation = (STRelation) elements.pop();
				
				// When the schema names a reflection type, a second STRelation of that type is
				// built from this one and checked with it when the graph ends.
				String reflectionType = schema.getRelation( relation.getType()).getReflection();
				// Add relation and its reflection relation
				relations.add(relation);

				if (reflectionType != null)
				{
					STRelation reflection = new STRelation(relation, reflectionType);
					relations.add(reflection);
				}
			}
			else if(name.equals("timestep"))
			{
				FieldTimestep timestep = (FieldTimestep) elements.pop();
				
				// Field-data timesteps carry values only; other timesteps read members and values
				// from the text, or only members when a datasource supplies the values later.
				if(this.fieldDataTimestep)
				{
					timestep.setValuesFromString(value.toString());
					((FieldAttribute) ((STAttribute) elements.peek()).getValue()).addValue(timestep);
				}
				else
				{	
					if(this.internal == null)
					{
						try
						{
							timestep.setMembersAndValuesFromString(value.toString());
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							formatAndRaiseException("Bad string in a timestep! (Potentially a datasource issue)");
						}
					}
					else
					{
						timestep.setMembersFromString(value.toString());
					}

					// A timestep with no valid members is rejected; the number reported is the
					// attribute's length before this timestep is added, its zero-based index, so
					// the third timestep reports 2.
					if(timestep.getNumValidMembers() == 0)
					{
						formatAndRaiseException("An internal field named " + ((STAttribute) elements.peek()).getName() + " at timestep " + ((STAttribute) elements.peek()).getLength() + " has no valid members!");
					}
					((STAttribute) elements.peek()).addTimestep(timestep);
				}
			}
			else
			{
				// Any other closing tag ends an attribute, whose owning item is now on top of the
				// stack.
				STAttribute attribute = (STAttribute) elements.pop();
				
				// Only scalar and array attributes parse their text; field attributes were filled
				// by their timesteps.
				if(attribute.getFieldType() == FieldType.SCALAR || attribute.getFieldType() == FieldType.ARRAY)
				{
					attribute.setValueByString(value.toString());
				}
				
				// An array value must have one entry per unit of the item's total time: an item
				// with total time 5 needs an array of length 5.
				if(attribute.getValue() instanceof ArrayAttribute)
				{
					int time = ((STItem) elements.peek()).getTotalTime();
					int attrTime = ((ArrayAttribute) attribute.getValue()).getLength();
					
					if(time != attrTime)
					{
						String ex = "Lifetime of time is " + time + " but the attribute " + name + " is of length " + attrTime;
		                formatAndRaiseException(ex);
					}
				}
			
				((STItem) elements.peek()).addAttribute(attribute);
				
				// Field attributes must also span the item's total time, and those tied to a
				// datasource are queued under its name for endDocument.
				if(attribute.getFieldType() == FieldType.SCALAR_FIELD || attribute.getFieldType() == FieldType.VECTOR2D_FIELD || attribute.getFieldType() == FieldType.VECTOR3D_FIELD)
				{
					if(this.internal != null)
					{
						if(!this.fieldsByDatasource.containsKey(this.internal))
						{
							this.fieldsByDatasource.put(this.internal, new ArrayList<FieldAttribute>());
						}
						this.fieldsByDatasource.get(this.internal).add((FieldAttribute) attribute.getValue());
					}
					
					STItem thisItem = (STItem) elements.peek();

					int expectedLength = thisItem.getTotalTime();

					if(attribute.getLength() != expectedLength)
					{
						String ex = "Error: field length is " + attribute.getLength() + " but expected length was " + expectedLength + " start/end " + thisItem.getStart() + " / " + thisItem.getEnd();
		                formatAndRaiseException(ex);
					}
					
				}
				else
				{
					assert(attribute.getFieldType() == FieldType.SCALAR || attribute.getFieldType() == FieldType.ARRAY);
				}
			}
		}
		catch (Exception e)
		{
            if(e.getClass() == SAXException.class)
            {
            	throw (SAXException) e;
            }
            else
            {
                formatAndRaiseException(e.getMessage());
            }
		}
	}

	/**
	 * Runs after all graphs are built: each queued field copies values, timestep by timestep, from
	 * the field-data element it named.
	 */
	public void endDocument() throws SAXException
	{
		for(String key : this.fieldsByDatasource.keySet())
		{
			for(FieldAttribute field : this.fieldsByDatasource.get(key))
			{
				finalizeTimeseries(field, this.fieldData.get(key));
			}
		}
	}
	
	private void finalizeTimeseries(FieldAttribute objectField, FieldAttribute internalField) throws SAXException
	{	
		// Lengths must match so that timestep i of the field reads timestep i of the source, for
		// every i from 0 to the length minus 1.
		if (objectField.getLength() != internalField.getLength())
		{
			formatAndRaiseException("An internal field is not the same length as an attribute that is using it as a datasource!");
		}
		
		for (int i=0; i < objectField.getLength(); i++ )
		{
			objectField.getTimestep(i).setValuesFromField(internalField.getTimestep(i));
		}
	}
	
	/**
	 * SAX may split one element's text over several calls, so chunks are appended rather than
	 * replacing the buffer.
	 */
	public void characters(char[] ch, int start, int length)
	{
		for (int i = start; i < start+length; i++)
		{
			value.append(ch[i]);
		}
	}

	/**
	 * Builds an empty attribute with the schema's name, data type and field type; its value is
	 * filled in when the tag ends.
	 */
	private STAttribute createAttribute(SchemaAttribute attributeSchema)
	{
		DataType datatype = attributeSchema.getDataType();			
		FieldType fieldtype = attributeSchema.getFieldType();
		String name = attributeSchema.getName();
		
		return new STAttribute(name, datatype, fieldtype);
	}
	
	/**
	 * Always throws, so the declared return value is never produced. Example message: Graph
	 * parsing error: Missing id attribute! (Line number: 12).
	 */
	private SAXException formatAndRaiseException(String ex) throws SAXException
	{
		  
    	ex = "Graph parsing error: " + ex;    		   
        if( this.locator != null)
        {
        	ex += " (Line number: " + this.locator.getLineNumber() + ")"; 
        }
        else
        {
        	ex += " (unknown line number; no locator available!)";
        }
        
        throw new SAXException(ex);

	}
	
	/**
	 * Splits a comma list into floats, mapping nan in any letter case to NaN for Float.parseFloat,
	 * so "1.5,nan" gives {1.5f, NaN}; null input gives null, and any other non-numeric token
	 * throws NumberFormatException.
	 */
	private float[] convertListToFloat(String list)
	{
		if(list == null)
		{
			return null;
		}
		
		String[] tokens = list.split(",");
		
		float[] floats = new float[tokens.length];
		
		for (int s=0; s < tokens.length; s++)
		{
			String token = tokens[s];
			if (token.equalsIgnoreCase("nan"))
				token = "NaN";
			floats[s] = Float.parseFloat(token);
		}
		
		return floats;
	}

	/**
	 * Holds only graphs whose closing tag was reached, and its schema is null.
	 */
	public Data getData()
	{
		return graphs;
	}
}
