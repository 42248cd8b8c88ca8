package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.FieldType;
import stdata.STAttribute;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.attribute.FieldAttribute;
import stdata.attribute.FieldTimestep;
import stdata.attribute.ShapeDistribution;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

/**
 * Asks whether an item's field shape changes from one reference shape to another, or stays at one
 * shape, over timeInterval.
 */
public class Field3DShapeDistributionChangeDistinction extends Distinction {
	int timeInterval;
	boolean isChange; // if false, no change, is steady persistent

	ShapeDistribution referenceShape1;
	ShapeDistribution referenceShape2;
	
	/**
	 * Used for explicitly constructed distinctions from an interface
	 * @param isObject
	 * @param isChange
	 * @param attributeName
	 * @param referenceShape1
	 * @param referenceShape2
	 * @param type
	 * @param timeInterval
	 */
	public Field3DShapeDistributionChangeDistinction(boolean isObject, boolean isChange, 
			String attributeName, ShapeDistribution referenceShape1, ShapeDistribution referenceShape2, String type, int timeInterval) {
		this.isObject = isObject;
		this.attributeName = attributeName;
		this.referenceShape1 = referenceShape1;
		this.isChange = isChange;
		this.referenceShape2 = referenceShape2;
		this.type = type;
		this.timeInterval = timeInterval;
		
		// Without an attribute name the distinction is invalid, and splitData then sends every
		// graph to the error set.
		if (attributeName == null) {
			setValid(false);
		}
		distinctionType = DistinctionType.Field3DShapeDistributionChange;
	}
	
	/**
	 * Build a random distinction based on information from the random
	 * graph database.
	 * @param schema
	 * @param random
	 * @param trainingData
	 */
	public Field3DShapeDistributionChangeDistinction(SchemaGraph schema, Random random, Data trainingData) {
		
		distinctionType = DistinctionType.Field3DShapeDistributionChange;
		isObject = random.nextBoolean();
		int numTries = 0;
		int maxNumTries = 5;
		SchemaAttribute attr = null;
		// Loop until we either find a fielded attribute or there are no more tries left
		while (numTries < maxNumTries) {
			type = schema.getRandomItem(isObject, random); //pick item type
			attr = schema.getRandomFieldedAttribute(isObject, type, random); //pick field of a valid type
			if (attr!= null) {
				if (!attr.getIgnore()) {
					break;
				}
			}
			
			numTries++;
		}

		// We couldn't find a valid attribute to use for this distinction.
		// Particular instances of graph database may not have all possible distinctions included.
		if (attr == null) {
			setValid(false);
			return;
		}
		
		attributeName = attr.getName();
		// Now we need to get reference shapes.  Try a few times, but don't
		// spend too much time on it.
		isChange = random.nextBoolean();
		// timeInterval falls between 0 and getMaxTime() - 1. nextInt throws if getMaxTime() is not
		// positive.
		timeInterval = random.nextInt(schema.getMaxTime());
		numTries = 0;
		boolean initialized = false;

		while ((numTries < maxNumTries) && (!initialized)) {
			numTries++;
			
			// Each try samples one graph and one item of the type. An item without the attribute
			// uses up the try.
			ArrayList<STGraphInterface> graphs = trainingData.getGraphs();
			STGraphInterface graph = graphs.get(random.nextInt(graphs.size()));

			// Find an item which has the attribute
			STAttribute attribute = null;
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
			if (items != null) {
				STItem item = items.get(random.nextInt(items.size()));
				attribute = item.getAttributeByName(attributeName);
			}
			
			if (attribute != null) { // we found the attribute immediately
				// The cast assumes this attribute's value is a FieldAttribute. Any other value
				// throws ClassCastException.
				FieldAttribute attrValue = (FieldAttribute) attribute.getValue();
				int timeLength = attrValue.getLength();
				
				//randomly choose two points in time
				if(isChange)
					timeLength /=2;
				// A field of one step has no second half to compare, so the try is used up.
				if(timeLength == 0)
					continue;
				
				// For a change, the first shape is drawn from the first half of the steps and the
				// second shape from the second half. Example: a length of 10 gives indices 0-4 and
				// 5-9. A length of 11 also gives 0-4 and 5-9, so step 10 is never drawn.
				FieldTimestep timeStep = attrValue.getTimestep(random.nextInt(timeLength));
				referenceShape1 = timeStep.getShapeDistribution();
				// A steady distinction is ready once its single shape is found. A change
				// distinction waits for the second shape below.
				if (referenceShape1 != null && !isChange) {
					initialized = true;
				}
				if(isChange){
					int index = random.nextInt(timeLength) + timeLength;
					timeStep = attrValue.getTimestep(index);
					referenceShape2 = timeStep.getShapeDistribution();

					if(referenceShape1 != null && referenceShape2 != null){
						initialized = true;
					}	
				}	
			}
		}

		// Did we find valid reference shapes?
		if (!initialized) {
			setValid(false);
			return;
		}
	}

	@Override
	/**
	 * Split the data into the positive and negative set based on distinction parameters
	 * @return array list of the positive (set 1), negative (set 2) and error (set 3)
	 */
	public ArrayList<Data> splitData(Data data) {
		ArrayList<Data> splitData = new ArrayList<Data>(3);

		Data yesData = new Data(); // positive, has the distinction
		Data noData = new Data(); // negative, does not have the distinction
		Data errData = new Data(); // error data, object/attribute not present

		// An invalid distinction still returns three sets, with every graph in the error set, so
		// callers can always index positions 0 to 2.
		if (!isValid()) {
			for (STGraphInterface graph : data.getGraphs()) {
				errData.addGraphNoChecks(graph);
			}
			splitData.add(yesData);
			splitData.add(noData);
			splitData.add(errData);
			return splitData;
		}

		if (saveMatches) {
			matchingItems = new HashMap<>();
		}
		for (STGraphInterface graph : data.getGraphs()) {
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
			
			if (items == null) {  // whole class could not be found
				errData.addGraphNoChecks(graph);
			} else {
			
				// A graph goes to yes if any item matches. It goes to no if some item has the
				// attribute but none match. Otherwise it goes to the error set.
				boolean hasValue = false; 
				boolean foundAttribute = false;
				ArrayList<STItem> matchesForGraph = new ArrayList<STItem>();
				for (STItem item : items) {
					
					//work around to improve speed if not saving all matches
					if ((hasValue) && !saveMatches) {
						break;
					}
					
					
					STAttribute stattr = item.getAttributeByName(attributeName);

					if (stattr != null) { // found at least one matching item
						foundAttribute = true;
						FieldAttribute fattr = (FieldAttribute)stattr.getValue();
						if (isChange) {	
							//change over time
							if (fattr.doesShapeChange(referenceShape1,referenceShape2, timeInterval)) {
								// At least one matching in graph (sufficient)
								hasValue = true;
								matchesForGraph.add(item);
							}		
						} else {
							//steady state for time
							if (fattr.doesShapeSteadyState(referenceShape1,timeInterval)) {
								// At least one matching in graph (sufficient)
								hasValue = true;
								matchesForGraph.add(item);
							}
						}
						
					}
				}
				if (hasValue) { // has the distinction
					yesData.addGraphNoChecks(graph);
					if (saveMatches) {
						matchingItems.put(graph, matchesForGraph);
					}
				} else { // did not have the distinction (need to check)
					if (!foundAttribute) { // couldn't find any matching attributes (either no objects present or none with the required field attribute)
						errData.addGraphNoChecks(graph);
					} else {
						// there were objects with this attribute, but no matches
						if (!hasValue) {
						// no, could not find it in object of the given type
						noData.addGraphNoChecks(graph);
						}
					}
				}
			}
		}

		splitData.add(yesData);
		splitData.add(noData);
		splitData.add(errData);

		return splitData;
	}

	@Override
	public String toString() {
		String str = "Is there a ";

		if (isObject) {
			str += "object ";
		} else {
			str += "relation ";
		}
		str += "of type " + type + " with a FieldAttribute " + attributeName;
	
		if (isChange) {
			str += " whose shape is changes from " + referenceShape1 + " to " + referenceShape2;
		} else {
			str += " whose shape steady states at " + referenceShape1;
		}
		
		str += " over time interval " + timeInterval;
		return str;
	}

	
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		// One distinction per field attribute, time interval and change/steady-state choice
		int fieldAttributeCount = 0;
		for (SchemaItem schemaItem : schema.getAllItems()) {
			ArrayList<SchemaAttribute> attributes = new ArrayList<>(schemaItem.getAttributes());
			for (SchemaAttribute attr : attributes) {
				// Scalar, 2D vector and 3D vector fields are counted. Other field types are not.
				if (attr.getFieldType() == FieldType.SCALAR_FIELD || attr.getFieldType() == FieldType.VECTOR2D_FIELD
						|| attr.getFieldType() == FieldType.VECTOR3D_FIELD) {
					fieldAttributeCount++;
				}
			}
		}
		
	
		// Example: 3 field attributes and a getMaxTime() of 10 give 3 * 10 * 2 = 60, where the
		// factor 2 covers change versus steady.
		return fieldAttributeCount * schema.getMaxTime() * 2;
	}
	
}
