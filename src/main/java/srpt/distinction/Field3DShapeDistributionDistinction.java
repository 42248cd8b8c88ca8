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
 * Asks whether an item's field attribute is ever near a single reference shape.
 */
public class Field3DShapeDistributionDistinction extends Distinction {
	ShapeDistribution referenceShape;
	
	public Field3DShapeDistributionDistinction(boolean isObject, String attributeName,
			ShapeDistribution referenceShape, String type) {
		this.isObject = isObject;
		this.attributeName = attributeName;
		this.referenceShape = referenceShape;
		this.type = type;
		
		// Without an attribute name the distinction is invalid, and splitData then sends every
		// graph to the error set.
		if (attributeName == null) {
			setValid(false);
		}
		distinctionType = DistinctionType.Field3DShapeDistribution;
	}
	
	public Field3DShapeDistributionDistinction(SchemaGraph schema, Random random, Data trainingData) {
		distinctionType = DistinctionType.Field3DShapeDistribution;
		isObject = random.nextBoolean();
		int numTries = 0;
		int maxNumTries = 5;
		SchemaAttribute attr = null;
		// Loop until we either find a fielded attribute or there are no more tries left
		while (numTries < maxNumTries) {
			type = schema.getRandomItem(isObject, random); //pick item type
			attr = schema.getRandomFieldedAttribute(isObject, type, random); //pick field of a valid type
			if (attr != null && !attr.getIgnore()) break;
			numTries++;
		}
		
		// We couldn't find a valid attribute to use for this distinction.
		// Particular instances of graph database may not have all possible distinctions included.
		if (attr == null) {
			setValid(false);
			return;
		}
		
		attributeName = attr.getName();
		// Now we need to get a reference shape.  Try a few times, but don't
		// spend too much time on it.
		numTries = 0;
		boolean initialized = false;
		while ((numTries < maxNumTries) && (!initialized)) {
			numTries++;
			// Initialize attribute value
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
				FieldAttribute attrValue = (FieldAttribute) attribute.getValue();
				// The time step is uniform over the attribute's length, which must be positive
				// because nextInt rejects zero.
				FieldTimestep timeStep = attrValue.getTimestep(random.nextInt(attrValue.getLength()));
				referenceShape = timeStep.getShapeDistribution();
				if (referenceShape != null) {
					initialized = true;
				}
			}
		}

		// Did we find a valid reference shape?
		if (!initialized) {
			setValid(false);
			return;
		}
	}
	
	@Override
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
			
				// A graph goes to yes if any item's shape is ever near the reference. It goes to
				// no if some item has the attribute but none match. Otherwise it goes to the error
				// set.
				boolean hasValue = false; 
				boolean foundAttribute = false;
				ArrayList<STItem> matchesForGraph = new ArrayList<STItem>();
				for (STItem item : items) {
					
					// Stop early once a match is found unless all matches are saved
					if ((hasValue) && !saveMatches) {
						break;
					}
					
					STAttribute stattr = item.getAttributeByName(attributeName);
					// Actually check the predicate
					if (stattr != null) { // found at least one matching item
						foundAttribute = true;
						FieldAttribute fattr = (FieldAttribute)stattr.getValue();
						if (fattr.isShapeEverNear(referenceShape)) {
							// At least one matching in graph (sufficient)
							hasValue = true;
							matchesForGraph.add(item);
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

		str += " whose shape is near " + referenceShape;
		
		return str;
	}

	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		// One distinction per field attribute (scalar or vector) and time step
		int fieldAttributeCount = 0;
		for (SchemaItem schemaItem : schema.getAllItems()) {
			ArrayList<SchemaAttribute> attributes = new ArrayList<>(schemaItem.getAttributes());
			for (SchemaAttribute attr : attributes) {
				if (attr.getFieldType() == FieldType.SCALAR_FIELD || attr.getFieldType() == FieldType.VECTOR2D_FIELD
						|| attr.getFieldType() == FieldType.VECTOR3D_FIELD) {
					fieldAttributeCount++;
				}
			}
		}
		
		// Example: 4 field attributes and a getMaxTime() of 12 give 4 * 12 = 48.
		return fieldAttributeCount * schema.getMaxTime();
	}
}
