package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.FieldType;
import stdata.STAttribute;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.attribute.Attribute;
import stdata.attribute.ScalarAttribute;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

/**
 * This distinction splits data based on the value of a scalar attribute
 * of an item with a certain type.
 */
public class ScalarAttributeDistinction extends Distinction {

	/** The value to compare all attributes of this type to at the level of the graph */
	ScalarAttribute splitValue;
	
	/**
	 * Whether the attribute value needs to be equal to splitValue
	 * or greater than or equal to splitValue
	 */
	boolean isEquals;

	/**
	 * Creates a new ScalarAttributeDistinction with the specified values
	 * @param isObject
	 * @param attributeName
	 * @param splitValue
	 * @param isEquals
	 * @param type
	 */
	public ScalarAttributeDistinction(boolean isObject, String attributeName, ScalarAttribute splitValue, 
		boolean isEquals, String type) {
		this.isObject = isObject;
		this.attributeName = attributeName;
		this.splitValue = splitValue;
		this.isEquals = isEquals;
		this.type = type;
		
		// Only a null attributeName makes this invalid; distinctionType is still set either way.
		if (attributeName == null) {
			setValid(false);
		} 
		distinctionType = DistinctionType.ScalarAttribute;
	}
	
	/**
	 * Creates a new ScalarAttributeDistinction with randomized values based on a given schema
	 * @param schema The SchemaGraph that this distinction is based on
	 * @param random For generating random numbers
	 * @param trainingData The data being split and with which to initialize the distinction
	 */
	public ScalarAttributeDistinction(SchemaGraph schema, Random random, Data trainingData) {
		this.distinctionType = DistinctionType.ScalarAttribute;
		this.isObject = random.nextBoolean();
		int numTries = 0;
		SchemaAttribute attr = null;
		// We want to limit the number of tries
		// since there may be no possible
		// attributes to generate
		int maxNumTries = 5;
		// Each try picks a new random type and scalar attribute; tries are capped at 5.
		while (numTries < maxNumTries) {
			numTries++;

			this.type = schema.getRandomItem(isObject, random);
			attr = schema.getRandomAttribute(isObject, this.type, random, FieldType.SCALAR);
			if (attr != null && attr.getIgnore() == false) {
				break;
			}
		}
		if (attr == null) {
			// We weren't able to find a valid attribute, abort
			setValid(false);
			return;
		}
		this.attributeName = attr.getName();
		this.isEquals = random.nextBoolean();
		
		/**
		 * We don't want the value of the scalar attribute to be completely random
		 * since it could never match anything. We therefore want it to be similar to
		 * values for this distinction that are present in the trainingData
		 */
		
		ArrayList<STGraphInterface> graphs = trainingData.getGraphs();
		// trainingData must hold at least one graph, or nextInt(0) throws.
		STGraphInterface graph = graphs.get(random.nextInt(graphs.size()));
		ArrayList<? extends STItem> items = graph.getItemsByType(isObject, this.type);
		// There is no retry with another graph; a graph lacking this type makes the distinction
		// invalid.
		if (items == null) {
			setValid(false);
			return;
		}
		// A non-null but empty list also makes nextInt throw.
		STItem item = items.get(random.nextInt(items.size()));
		STAttribute attribute = item.getAttributeByName(this.attributeName);
		if (attribute == null) {
			setValid(false);
			return;
		}
		Attribute attrValue = attribute.getValue();
		// Taking the split value from a real item means at least one training value equals it, so
		// == can match.
		this.splitValue = (ScalarAttribute) attrValue;
	}
	
	/**
	 * Splits data into a set of graphs that contain items that do and do not
	 * match this distinction.
	 * 
	 * Any items that do not have the same attributeName value or do not
	 * contain the matching type intro an error array list.
	 * 
	 * @param data The data to split
	 * @return A 3 element ArrayList in which the first element is a graph that contains
	 * items that match the parameters of this distinction, the second element is a
	 * graph that contains items that contain all the correct items and attributes
	 * but the values of those attributes do not match the correct values, and the
	 * third element is a graph containing items that do not contain the properly named
	 * attributes or the properly typed objects.
	 */
	@Override
	public ArrayList<Data> splitData(Data data) {
		ArrayList<Data> splitData = new ArrayList<Data>(3);
		Data yesData = new Data();
		Data noData = new Data();
		Data errData = new Data();
		
		// An invalid distinction puts every graph in the error branch and leaves yes and no empty.
		if (!isValid()) {
			for (STGraphInterface graph: data.getGraphs()) {
				errData.addGraphNoChecks(graph);
			}
			
			splitData.add(yesData);
			splitData.add(noData);
			splitData.add(errData);
			
			return splitData;
		}
		
		// A new map on each split means the matching items describe only the most recent call.
		if (saveMatches) {
			matchingItems = new HashMap<STGraphInterface, ArrayList<? extends STItem>>();
		}
		
		for (STGraphInterface graph: data.getGraphs()) {
			ArrayList<? extends STItem> items = graph.getItemsByType(this.isObject, this.type);
			if (items == null) {
				// The graph has no objects with matching type
				errData.addGraphNoChecks(graph);
				continue;
			}
			boolean hasValue = false;
			boolean foundAttribute = false;
			ArrayList<STItem> matchesForGraph = new ArrayList<STItem>();
			for (STItem item: items) {
				// Without saving matches, one matching item settles the graph, so the rest are not
				// examined.
				if (hasValue && !saveMatches) {
					/**
					 * If we've found an item that contains the attribute value
					 * and we aren't keeping track of all of the items that
					 * match then we don't need to process the rest of the items
					 */
					break;
				}
				STAttribute stattr = item.getAttributeByName(attributeName);
				if (stattr != null) {
					foundAttribute = true;
					ScalarAttribute sattr = (ScalarAttribute) stattr.getValue();
					
					if ((isEquals && sattr.attributeEquals(splitValue)) 
							|| (!isEquals && sattr.attributeIsGreaterThanOrEqualTo(splitValue))) {
						matchesForGraph.add(item);
						hasValue = true;
					}
				}
			}
			// Matches are saved only for yes graphs, so every saved list holds at least one item;
			// the relationship distinctions pick a random element from these lists and need them
			// non-empty.
			if (hasValue) {
				yesData.addGraphNoChecks(graph);
				if (saveMatches) {
					matchingItems.put(graph, matchesForGraph);
				}
			} else if (foundAttribute) {
				if (!hasValue) {
					noData.addGraphNoChecks(graph);
				}
			} else {
				errData.addGraphNoChecks(graph);
			}
		}
		splitData.add(yesData);
		splitData.add(noData);
		splitData.add(errData);
		return splitData;
	}
	
	/**
	 * Returns a string representation of this distinction
	 */
	@Override
	public String toString() {
		String str = "";
		if (attributeName == null && splitValue == null) {
			/** If both are null then something has gone wrong */
			return "Empty ScalarAttributeDistinction";
		}
		if (isObject) {
			str = "Does an object of type " + type + " have an attribute " + attributeName;
		} else {
			str = "Does an relation of type " + type + " have an attribute " + attributeName;
		}
		if (isEquals) {
			str += " == ";
		} else {
			str += " >= ";
		}
		str += splitValue;
		return str;
	}
	
	/**
	 * Returns the number of possible ScalarAttributeDistinctions.
	 * 
	 * This is defined as the number of timesteps multiplied by the inequality bool (2)
	 * and the number of possible scalar attributes
	 * 
	 * @param schema The schema file describing the types of objects and the number of timesteps
	 * @return The number of different ScalarAttributeDistinctions that can be made with the given schema
	 */
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		int scalarAttributeCount = 0;
		for (SchemaItem schemaItem: schema.getAllItems()) {
			ArrayList<SchemaAttribute> attributes = new ArrayList<SchemaAttribute>(schemaItem.getAttributes());
			for (SchemaAttribute attr: attributes) {
				if (attr.getFieldType() == FieldType.SCALAR) {
					scalarAttributeCount++;
				}
			}
		}
		
		// Example: 5 scalar attributes and maxTime 10 give 5*10*2 = 100.
		return scalarAttributeCount * schema.getMaxTime() * 2;
	}
}
