package stdata;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import stdata.attribute.FieldAttribute;
import stdata.attribute.FieldTimestep;
import stdata.attribute.FloatScalarFieldTimestep;
import stdata.attribute.FloatVectorFieldTimestep;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;

/**
 * This class represents an XML reading utility for spatiotemporal graphs encoded in an graphml format that are meant
 * to be read by humans.
 *
 **/
public class GraphHandlerReadable3D extends DefaultHandler {

	//the Data into which loaded graphs will be placed
	private Data graphs;
	//the STGraph within which objects, relations, and attributes will be placed
	private STGraph graph;
	
	//the schema against which the data is validated
	private SchemaGraph schema;

	//the relations read from the file, kept until the enclosing graph is complete
	private ArrayList<STRelation> relations;
	//the string buffer used to place character data during XML parsing
	private StringBuffer value;
	//the string buffer used to process timestep data during XML parsing
	private StringBuffer values;
	//a stack that tracks nested AST entities
	private Stack<Object> elements;
	//the locator used to determine line numbers for error messages
	private Locator locator;

	//a flag used to determine whether the graph has field data associated with it
	private Boolean fieldDataTimestep;
	//the field size that is used as a default in all timestep objects
	private String fieldDataSize;
	//the field lower-left corner that is used as a default in all timestep objects
	private String fieldDataCorner;
	
	/**
	 * Instantiates a new GraphHandlerReadable object
	 * 
	 * @param schema - the SchemaGraph to validate against
	 */
	public GraphHandlerReadable3D(SchemaGraph schema) {
		// A null schema is only reported here; construction still completes.
		this.schema = schema;
		if (schema == null) {
			System.err.println("GraphHandelerReadable3D was created without a schema!");
		}
		
		// elements holds the open objects, relations, attributes and timesteps being built, with
		// the innermost on top.
		elements = new Stack<Object>();
		graphs = new Data();
		graph = null;
		relations = new ArrayList<STRelation>();
		value = new StringBuffer();
		values = new StringBuffer();
		fieldDataTimestep = false;
	}

	/**
	 * Callback method that is included for SAXParser; users should not need to call this method themselves
	 */
	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}
	
	/**
	 * Callback method that is included for SAXParser; users should not need to call this method themselves
	 */
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {

		// Every exception below is caught at the end and re-raised through
		// formatAndRaiseException. This includes the SAXExceptions that method throws itself, so
		// such messages get the prefix and line number added again.
		try {

		//trivial elements that we ignore
		if(name.equals("graphs")) {
			return;
		}
		
		else if(elements.empty() && schema.getFieldData(name) != null) {
			//If the schema for this document contains field data, then we will read the attributes from this XML into the attribute itself. Note that unlike attributes,
			//the corner and size of the field is set exactly once per file (no need for field or timestep corners or sizes)
				fieldDataTimestep = true;
				// Only a top-level tag (empty stack) that names schema field data sets these
				// values. Once set, every later timestep in the document takes its corner and size
				// from here instead of from its own attributes.
				fieldDataSize = atts.getValue("size");
				fieldDataCorner = atts.getValue("llCorner");
			// size is required; a missing llCorner falls back to "0,0,0".
			if(fieldDataSize == null) {
				formatAndRaiseException("No size attribute in " + name + " tag!");
			}
			else if(fieldDataCorner == null) {
				System.out.println("ALERT: No llCorner attribute in " + name + "tag! Using default value of \"0,0,0\"");
				fieldDataCorner = "0,0,0";
			}
			
			// endElement never pops this attribute, so it stays at the bottom of the stack while
			// the rest of the document is read.
			STAttribute attr = new STAttribute(name, schema.getFieldData(name),schema.getFieldField(name));
			elements.push(attr);
		}
		
		//graph tag parsing
		else if(name.equals("graph")) {
			String id        = atts.getValue("id");
			String label     = atts.getValue("label");
			String strStartTime = atts.getValue("startTime");
			String strEndTime = atts.getValue("endTime");
			//make sure required fields are present:
			if (id == null) {
				formatAndRaiseException("No id attribute in graph tag!");
			}
			else if (label == null) {
				formatAndRaiseException("No label attribute in graph tag!");
			}
			else if (strStartTime == null) {
				formatAndRaiseException("No startTime attribute in graph tag!");
			}
			else if (strEndTime == null) {
				formatAndRaiseException("No endTime attribute in graph tag!");
			}
			
			// formatAndRaiseException always throws, so the parse below never sees a missing
			// attribute. A start time equal to the end time is accepted.
			int intStartTime = convertStringTimeToInteger(strStartTime);
			int intEndTime = convertStringTimeToInteger(strEndTime);

			if(intStartTime > intEndTime) {
				formatAndRaiseException("Graph start time occurs after graph end time!");
			}
			
			// Objects, relations and timesteps check their times against this graph, so a graph
			// tag must open before them.
			graph = new STGraph(id, label, intStartTime, intEndTime,schema);
		}
		
		//does this object type exist?
		else if(schema.containsObjectType(name)) {
			//Required parameters, since an object always has temporal attributes:
			String id        = atts.getValue("id");
			String strStartTime = atts.getValue("startTime");
			String strEndTime = atts.getValue("endTime");
			
			if (id == null) {
				formatAndRaiseException("No id attribute in " + name + " tag!");
			}
			else if (strStartTime == null) {
				formatAndRaiseException("No startTime attribute in " + name + " tag!");
			}
			else if (strEndTime == null) {
				formatAndRaiseException("No endTime attribute in " + name + " tag!");
			}
			
			int intStartTime = convertStringTimeToInteger(strStartTime);
			int intEndTime = convertStringTimeToInteger(strEndTime);

			if(intStartTime > intEndTime) {
				formatAndRaiseException(name + " start time occurs after " + name + " end time!");
			}
			else if(intStartTime < graph.getStart()) {
				formatAndRaiseException(name + " start time occurs before graph start time!");
			}
			
			else if(intEndTime > graph.getEnd()) {
				formatAndRaiseException(name + " end time occurs after graph end time!");
			}
			
			else if(elements.size() != 0 && elements.peek() instanceof STObject) {
				// A nested object must also lie within its enclosing object's time span, not just
				// the graph's.
				STObject parentObject = (STObject) elements.peek();
				if(intStartTime < parentObject.getStart()) {
					formatAndRaiseException(name + " start time occurs before its parent's start time!");
				}
				else if(intEndTime > parentObject.getEnd()) {
					formatAndRaiseException(name + " end time occurs after its parent's end time!");
				}
			}
			
			// The object is pushed now and added to the graph only when its end tag arrives, after
			// its attributes are attached.
			STObject obj = new STObject(id, name, intStartTime, intEndTime, schema.getObject(name));
			elements.push(obj);
		}
		
		else if(schema.containsRelationType(name)) {
			//Required parameters: source, target, startTime, endTime:
			String source = atts.getValue("source");
			String target = atts.getValue("target");
			String strStartTime = atts.getValue("startTime");
			String strEndTime = atts.getValue("endTime");
			
			if (source == null) {
				formatAndRaiseException("No source attribute in "+name + " tag!");
			}
			else if (target == null) {
				formatAndRaiseException("No target attribute in "+name + " tag!");
			}
			else if (strStartTime == null) {
				formatAndRaiseException("No start time attribute in " + name + " tag!");
			}
			else if (strEndTime == null) {
				formatAndRaiseException("No end time attribute in " + name + " tag!");
			}
						
			int intStartTime = convertStringTimeToInteger(strStartTime);
			int intEndTime = convertStringTimeToInteger(strEndTime);
			
			//make sure start time isn't later than end time
			if(intStartTime > intEndTime) {
				formatAndRaiseException(name + " start time occurs after " + name + " end time!");
			}
			else if(intStartTime < graph.getStart()) {
				formatAndRaiseException(name + " start time occurs before graph start time!");
			}
			else if(intEndTime > graph.getEnd()) {
				formatAndRaiseException(name + " end time occurs after graph end time!");
			}
			
			String reflection = schema.getRelation(name).getReflection();//get the name of the reflection of this relationship
						
			STRelation relation = new STRelation(name, source, target, intStartTime, intEndTime, schema.getRelation(name), schema.getRelation(reflection));
			// Source and target are plain IDs here; they are resolved against the graph's objects
			// only when the graph tag closes.
			elements.push(relation);			
		}
		
		else if(name.equals("timestep")) {
			// values collects every yLevel row of this timestep, so it must start empty each time.
			values.delete(0, values.length());
			
			// A timestep is only valid directly inside an attribute; the cast requires an
			// STAttribute on top of the stack.
			FieldType fieldType = ((STAttribute) elements.peek()).getFieldType();
			
			String strCurrentTime = atts.getValue("currentTime");
			String strStartTime = atts.getValue("startTime");
			String strEndTime = atts.getValue("endTime");
			String strLLCorner;
			String strSize;
			// When file-level field data was read, the tag's own llCorner and size attributes are
			// ignored.
			if (fieldDataTimestep) {
				strLLCorner = fieldDataCorner;
				strSize = fieldDataSize;
			}
			else {
				strLLCorner = atts.getValue("llCorner");
				strSize = atts.getValue("size");
			}
			
			if (strCurrentTime == null) {
				formatAndRaiseException("Missing currentTime attribute in timestep tag!");
			}
			else if (strStartTime == null) {
				formatAndRaiseException("No startTime attribute in timestep tag!");
			}
			else if (strEndTime == null) {
				formatAndRaiseException("No endTime attribute in timestep tag!");
			}
			else if (strLLCorner == null) {
				formatAndRaiseException("No llCorner attribute in timestep tag!");
			}
			else if (strSize == null) {
				formatAndRaiseException("no size attribute in timestep tag!");
			}
			
			int intCurrentTime = convertStringTimeToInteger(strCurrentTime);
			int intStartTime = convertStringTimeToInteger(strStartTime);
			int intEndTime = convertStringTimeToInteger(strEndTime);
			
			// The rule is start <= current <= end, with the whole span inside the graph's span.
			if(intCurrentTime < intStartTime) {
				formatAndRaiseException("Timestep current time occurs before timestep start time!");
			}
			else if(intCurrentTime > intEndTime) {
				formatAndRaiseException("Timestep current time occurs after timestep end time!");
			}
			else if(intStartTime > intEndTime) {
				formatAndRaiseException(name + " start time occurs after " + name + " end time!");
			}
			else if(intStartTime < graph.getStart()) {
				formatAndRaiseException(name + " start time occurs before graph start time!");
			}
			
			else if(intEndTime > graph.getEnd()) {
				formatAndRaiseException(name + " end time occurs after graph end time!");
			}
			
			// Corner and size are comma lists with one entry per axis, and both lists need the
			// same length. For example, llCorner "0,0,0" with size "10,20,5" gives dimension 3.
			String[] strCorners = strLLCorner.split(",");
			String[] strSizes = strSize.split(",");
			if (strCorners.length != strSizes.length) {
				formatAndRaiseException("Dimensionality of llCorners and size attributes do not match!");
			}
			
			int[] intCorners = new int[strCorners.length];
			int[] intSizes = new int[strSizes.length];
			for (int i = 0; i < strCorners.length; i++) {
				intCorners[i] = Integer.parseInt(strCorners[i]);
				intSizes[i] = Integer.parseInt(strSizes[i]);
			}
			// The number of size entries decides whether dz is required; only a 3-D field needs
			// it.
			int dimension = intSizes.length;

			
			String dx = atts.getValue("dx");
			String dy = atts.getValue("dy");
			String dz = atts.getValue("dz");
			
			if(dx == null) {
				formatAndRaiseException("Missing dx attribute in timestep tag!");
			}
			else if(dy == null) {
				formatAndRaiseException("Missing dy attribute in timestep tag!");
			}
			else if(dz == null && dimension == 3) {
				formatAndRaiseException("Missing dz attribute in timestep tag!");
			}
			

			float[] dxArray = convertListToFloat(dx);
			float[] dyArray = convertListToFloat(dy);
			// dz may be absent in 2-D, and then dzArray is null.
			float[] dzArray = convertListToFloat(dz);
				
			if(fieldType == FieldType.SCALAR_FIELD) {
				FloatScalarFieldTimestep ts = new FloatScalarFieldTimestep(intCorners, intSizes, dxArray, dyArray, dzArray);
				elements.push(ts);
				return;
			}
			else {
				int vectorSize;
				// Every field type other than SCALAR_FIELD and VECTOR2D_FIELD gets three
				// components.
				if(fieldType == FieldType.VECTOR2D_FIELD)  vectorSize = 2; else vectorSize =3;
				FloatVectorFieldTimestep  ts = new FloatVectorFieldTimestep(intCorners, intSizes,vectorSize, dxArray, dyArray, dzArray);
				elements.push(ts);
				return;
			}
		}
		
		/*
		 *  The following are just trivial tags that are fine to skip:
		 */
		 else if(name.equals("zLevel"))   {
			 // zLevel only groups rows; the next yLevel start clears any text gathered around it.
			 return;
		}
		 else if(name.equals("yLevel"))
		 {
			// Each row starts with an empty value buffer, so only that row's text is joined into
			// values when the row closes.
			value.delete(0, value.length());
		}
		 else if(elements.peek() instanceof STObject) {
			 // Any other tag inside an object names an attribute, and that name must be listed in
			 // the object type's schema.
			 String parentObjectType = ((STObject) elements.peek()).getType();
			//does this attribute type exist in this object's particular schema?
				ArrayList<String> validAttributeNames = schema.getObjectAttributeNames(parentObjectType);
				if(!validAttributeNames.contains(name)) {
					formatAndRaiseException("Unknown attribute entry (" + name + ") found in " + parentObjectType + "!\nValid entries are: " + validAttributeNames.toString());
				}
				else {
					SchemaAttribute attributeSchema = schema.getObjectAttributeSchema(parentObjectType, name);
					STAttribute attribute = createAttribute(attributeSchema);
					elements.push(attribute);
					value.delete(0, value.length());
				}
		}
		 else if(elements.peek() instanceof STRelation) {
				//does this attribute type exist in this relation's particular schema?
				String parentRelationType = ((STRelation) elements.peek()).getType();
				// The same rule applies to attributes inside a relation, checked against the
				// relation type's schema.
				ArrayList<String> validAttributeNames = schema.getRelationAttributeNames(parentRelationType);
				if(!validAttributeNames.contains(name)) {
					formatAndRaiseException("Unknown attribute entry (" + name + ") found in " + parentRelationType + "!\nValid entries are: " + validAttributeNames.toString());
				}
				else {
					SchemaAttribute attributeSchema = schema.getRelationAttributeSchema(parentRelationType, name);
					STAttribute attribute = createAttribute(attributeSchema);
					elements.push(attribute);
					value.delete(0, value.length());
				}
		}
		
		 else
		 {
			//If we got here, then the tag didn't match any expected tags and should generate an error:
			formatAndRaiseException("Unknown tag <" + name + "> found in XML file!");
		}
		} catch (Exception e) {
			//if any other kind of exception is thrown, just wrap it in a SAX exception and then re-throw it has a SAX exception to keep the error interface consistent
			formatAndRaiseException(e.getMessage());
		}
	}
	

	/**
	 * Callback method that is included for SAXParser; users should not need to call this method themselves
	 */
	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {
		try {
		//we will ignore the <graphs> root tag:
		if(name.equals("graphs"))
		{
			return;
		}
		
		else if(elements.size() == 1 && schema.getFieldData(name) != null) {
			//nothing to do!
		}
		
		else if(name.equals("graph")) {
			//Make sure all the objects in all the relations exist:
			for(STRelation relation : relations)
			{
				//first test if source and target exist
				if(graph.getObjectByID(relation.getSource()) == null) {
					// Relations are checked here rather than when read, because their objects may
					// appear later in the file. Both ends must exist in this graph.
					formatAndRaiseException("Source object for relation " + relation.getType() + " does not exist in graph! Source ID is " + relation.getSource());
					
				}
				else if(graph.getObjectByID(relation.getTarget()) == null) {
					formatAndRaiseException("Target object for relation " + relation.getType() + " does not exist in graph! Target ID is " + relation.getTarget());			
				}
						
				// Each queued relation, reflections included, is attached to its own source object
				// and to the graph.
				graph.getObjectByID(relation.getSource()).addRelation(relation);
				graph.addRelation(relation);
			}
					
			// Cleared so the next graph in the file starts with no pending relations.
			relations.clear();
			
			for (STObject obj : graph.getObjects()) {
				// This runs after every object is in the graph, when all of their attributes are
				// complete.
				addMembershipFromMask(obj);
			}
					
			//if we got here, then the file was fine
			graphs.addGraph(graph);				
		}
		
		//does this object type exist?
		else if(schema.containsObjectType(name)) {
			//just add it to the graph
			STObject object = (STObject) elements.pop();
			try {
				graph.addObject(object);
			} catch (DuplicateItemException e) {
				// A repeated object ID ends the parse.
				formatAndRaiseException("Duplicate object ID encountered! Object type " + name + " and id " + object.getID());
			}
		}
		
		else if(schema.containsRelationType(name)) {
			STRelation relation = (STRelation) elements.pop();
			//we have to save these until after all objects are added to the graph
			relations.add(relation);
			
			// The relation waits in relations until the graph closes. So does its reflected copy,
			// when the schema names a reflection.
			String reflectionType = schema.getRelation(relation.getType()).getReflection();
			if(reflectionType != null) {
				//generate reflected relation
				STRelation reflection = new STRelation(relation, reflectionType);
				relations.add(reflection);				
			}
		}
		
		else if(name.equals("timestep")) {
			// values holds the rows joined by commas, and removing the parentheses flattens them.
			// For example, "(1,2),(3,4)" becomes "1,2,3,4".
			String strValues = values.toString();
			strValues = strValues.replace("(", "");
			strValues = strValues.replace(")", "");
			
			// The timestep sits just above its attribute, which stays on the stack for further
			// timesteps.
			FieldTimestep timestep = (FieldTimestep) elements.pop();
			
			STAttribute parentAttribute = (STAttribute) elements.peek();
			//handle this specially if it is a mask attribute, since we simultaneously add membership and values
			if(parentAttribute.getName().equalsIgnoreCase("mask")) {
				// For a mask, the same numbers serve as both membership and values, passed in the
				// form "a;a".
				strValues = strValues + ";" + strValues;
				timestep.setMembersAndValuesFromString(strValues);
				}
			
			//every other data type we handle normally
			else timestep.setValuesFromString(strValues);			
			
			// With file-level field data, the timestep goes straight into the field value and
			// skips addTimestep's field-type check.
			if(fieldDataTimestep) {
				((FieldAttribute) parentAttribute.getValue()).addValue(timestep);
			}
			else {
				parentAttribute.addTimestep(timestep);
			}
		}
		
		 else if(name.equals("zLevel")) {
			return;
		}
		 else if(name.equals("yLevel")) {
			// The first row starts the buffer; each later row is appended after a comma.
			if(values.length() == 0) {
				values = new StringBuffer(value.toString());
			}
			else {
				values.append(",");
				values.append(value.toString());
			}
		}

		 else if(elements.peek() instanceof STAttribute) {
			 // This is the generic end of an attribute. Scalars and arrays take their value from
			 // the collected text; fielded attributes already hold their timesteps.
			 STAttribute attribute = (STAttribute) elements.pop();
			 
			 //set non-fielded attribute values
			 if(attribute.getFieldType() == FieldType.SCALAR || attribute.getFieldType() == FieldType.ARRAY) {
				 attribute.setValueByString(value.toString());
			 }
			 
				// The next item down the stack is the object or relation that owns this attribute.
				STItem parentItem = (STItem) elements.peek();
				parentItem.addAttribute(attribute);
				//field attribute that doesn't have the correct number of timesteps; bail out of file
				if( (attribute.getFieldType() == FieldType.SCALAR_FIELD 
					|| attribute.getFieldType() == FieldType.VECTOR2D_FIELD
					|| attribute.getFieldType() == FieldType.VECTOR3D_FIELD) 
					&& !(attribute.getLength() == parentItem.getTotalTime())) {
						// A fielded attribute needs exactly one timestep per unit of its parent's
						// total time.
						formatAndRaiseException("Number of timesteps in field " + attribute.getName() + " does not match the duration of its parent object!");
				}		
		}
		 else
		 {
			//If we got here, then the tag didn't match any expected tags and should generate an error:
			formatAndRaiseException("Unknown tag <" + name + "> found in XML file!");
		}
		} catch (Exception e) {
			//if any other kind of exception is thrown, just wrap it in a SAX exception and then re-throw it has a SAX exception to keep the error interface consistent
			formatAndRaiseException(e.getMessage());
		}
	}

	/**
	 * Callback method that is included for SAXParser; users should not need to call this method themselves
	 */
	@Override
	public void endDocument() throws SAXException {
		//no work to do when we end the document!
	}

	/**
	 * This is essentially a memcopy of the timesteps of one field into the timesteps of another
	 * 
	 * @param objectField - the field attribute associated with the object
	 * @param internalField - the field attribute created internally within the reader that functions as a data source
	 * @throws SAXException - if the two fields have different lengths
	 */
	 private void finalizeTimeseries(FieldAttribute objectField, FieldAttribute internalField) throws SAXException {
		 // Timesteps are copied index by index, so both fields must have the same count.
		 if(objectField.getLength() != internalField.getLength()) {
			 formatAndRaiseException("An internal field is not the same length as an attribute that is using it as a datasource!");
		 }
		 
		 for(int i = 0; i < objectField.getLength(); i++) {
			 objectField.getTimestep(i).setValuesFromField(internalField.getTimestep(i));
		 }
	}

	/**
	 * Callback method that is included for SAXParser; users should not need to call this method themselves
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// All character data is appended, whitespace included; the buffer is emptied only when an
		// attribute or a yLevel starts.
		for(int i = start; i < start + length; i++) {
			value.append(ch[i]);
		}
	}
	
	/**
	 * Creates an STAttribute matching the given attribute schema
	 * 
	 * @param attributeSchema - the given schema asked to be added to the object
	 * @return - the STattribute of whichever sort is requested
	 */
	private STAttribute createAttribute(SchemaAttribute attributeSchema) {
		DataType datatype = attributeSchema.getDataType();
		FieldType fieldtype = attributeSchema.getFieldType();
		String name = attributeSchema.getName();
		return new STAttribute(name,datatype, fieldtype);
		
	}

	/**
	 * Simple method to throw a more meaningful SAX exception than the defaults and include the line number
	 * 
	 * @param ex - the error message
	 * @return never returns normally; the return type lets callers write it as a throw
	 * @throws SAXException - always, carrying the formatted message
	 */
	private SAXException formatAndRaiseException(String ex) throws SAXException {
		// This always throws. The line number comes from the parser's locator when one was
		// supplied.
		ex = "Graph parsing error: " + ex;
		if (locator != null) {
			ex += " (Line number: " + locator.getLineNumber() + ")";
		} else {
			ex += " (unknown line number; no locator available!)";
		}
		throw new SAXException(ex);
	}

	/**
	 * A utility method to convert a list of float values to an array of float values
	 * 
	 * Also substitutes "nan" (any case) for java's representation of NaN
	 * 
	 * @param list - an unquoted, comma-separated list of float values
	 * @return an array of the floats parsed from the list, or null if list is null
	 */
	private float[] convertListToFloat(String list){
		// A null list stays null, as happens for a missing dz.
		if(list == null) {
			return null;
		}
		
		String[] tokens = list.split(",");
		float[] floats = new float[tokens.length];
		for (int s = 0; s < tokens.length; s += 1){
			String token = tokens[s];
			// Float.parseFloat accepts only "NaN", so other spellings are normalized first. For
			// example, "1.5,nan" gives {1.5, NaN}.
			if (token.equalsIgnoreCase("nan")) {
				token = "NaN";  // replace nan with the Java version of NaN
			}
			floats[s] = Float.parseFloat(token);
		}
		return floats;
	}

	/**
	 * Returns the Data object for the document that was loaded
	 * 
	 * @return the Data object with the document that was loaded
	 */
	public Data getData() {
		return graphs;
	}

	/**
	 * Converts a String time from the GraphML file into an integer time
	 * 
	 * @param strTime the string time to parse
	 * @return the time as an integer
	 * @throws SAXException
	 */
	private int convertStringTimeToInteger(String strTime) throws SAXException {
		//parse the start and end time:
		int intTime = 0;
		try {
			// Any failure, including a null or a non-integer string such as "1.5", is reported as
			// a parse error.
			intTime = Integer.parseInt(strTime);
		}
		catch (Exception e) {
			formatAndRaiseException("Unable to convert time string to int!");
		}
		// This is reached only on success, because the raise above always throws.
		return intTime;
	}

	/**
	 * This method takes each of the membership arrays of the given object's mask attribute and uses them to
	 * initialize memberships for all fielded attributes
	 * @param obj - the STObject to apply membership consistently to
	 * @throws SAXException - if any attributes don't have consistent fields and timesteps throw an exception
	 */
	private void addMembershipFromMask(STObject obj) throws SAXException {
		// The attribute named "mask" supplies membership for every fielded attribute of the
		// object.
		STAttribute maskAttr = obj.getAttributeByName("mask");
		
		//if there is no mask, there had better be no fielded attributes!
		if(maskAttr == null) {
			//check to see if any of these attributes are fielded; if there are, we have to
			//error out, since we can't semantically apply the object
			for(STAttribute attr : obj.getAttributes()) {
				// Without a mask, only scalar and array attributes are allowed.
				if(attr.getFieldType() != FieldType.ARRAY
						&& attr.getFieldType() != FieldType.SCALAR) {
						formatAndRaiseException("Object has no mask attribute! Cannot apply membership information!");
				}
			}
		}
		
		else {
			//for all timesteps in the mask attribute (normally just one, but can be more than one)
			for(int tsIdx = 0; tsIdx < maskAttr.getLength(); tsIdx++) {
				// Each mask timestep's membership goes to the timestep at the same index of every
				// fielded attribute with as many timesteps as the mask, the mask itself included.
				boolean[] maskArr = maskAttr.getTimestep(tsIdx).getMembershipArray();
				
				for(STAttribute attr : obj.getAttributes()) {
					//if the attribute is a field matching the length of the mask attribute, set its
					//membership
					if(attr.getFieldType() != FieldType.ARRAY
							&& attr.getFieldType() != FieldType.SCALAR
							&& attr.getLength() == maskAttr.getLength()) {
						attr.getTimestep(tsIdx).setMembersFromArray(maskArr);
						continue;
					}
					
					//if the attribute doesn't match the mask at all, error out
					if(attr.getLength() != maskAttr.getLength()
							&& attr.getLength() > 1) {
						// Attributes with at most one timestep may differ in length from the mask;
						// longer ones must match it.
						formatAndRaiseException("Temporal attribute " + attr.getName() + " has different number of timesteps than other temporal attributes of the same object!");
					}
				}
			}
		}
	}
}
