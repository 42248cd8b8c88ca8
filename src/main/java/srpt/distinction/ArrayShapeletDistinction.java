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
import stdata.attribute.FloatArrayAttribute;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

/**
 * Split data by whether an array attribute contains a subsequence
 *  within a certain distance of the given shapelet
 */
public class ArrayShapeletDistinction extends Distinction {
	/**
	 * Shapelet: a subsequence of a float array compared against items by getShapeletDistance.
	 */
	FloatArrayAttribute splitValue;
	/**
	 * Inclusive bound: an item matches when its shapelet distance is <= this value.
	 */
	float maxDistance;

	/**
	 * Constructor for testing
	 * @param isObject indicates if we have an object or relation type
	 * @param attrName indicates attribute name
	 * @param type indicates entity type
	 * @param splitValue indicates shapelet value
	 * @param maxDistance indicates distance
	 */
	public ArrayShapeletDistinction(boolean isObject, String attrName, String type, FloatArrayAttribute splitValue, float maxDistance) {
		this.isObject = isObject;
		attributeName = attrName;
		this.type = type;
		this.splitValue = splitValue;
		this.maxDistance = maxDistance;

		// A missing attribute name marks the distinction invalid, so every graph is sent to the
		// error list.
		if(attributeName == null) {
			setValid(false);
		}
		distinctionType = DistinctionType.ArrayShapelet;
	}

	/**
	 * Used for generation of distinctions programatically
	 *
	 * Takes a random subsequence of an array attribute from the data as the shapelet
	 * @param schema schema to localize distinction
	 * @param random random number generator
	 * @param trainingData data to use to get the initial shapelet value
	 */
	public ArrayShapeletDistinction(SchemaGraph schema, Random random, Data trainingData) {
		distinctionType = DistinctionType.ArrayShapelet;

		//Controls the number of times to try building a distinction
		//  before abandoning it. FIXME -- make a parameter
		int maxNumTries = 5;
		
		// Object versus relation is fixed before the retries; each retry only redraws the type and
		// attribute.
		isObject = random.nextBoolean();
		
		//We can't guarantee that we will find an attribute on the first try,
		//  so keep trying until we find one or pass maxNumTries
		int numTries = 0;
		SchemaAttribute attr = null;
		while((numTries < maxNumTries) ) {
			type = schema.getRandomItem(isObject, random);
			attr = schema.getRandomAttribute(isObject, type, random, FieldType.ARRAY);
			
			if(attr == null || attr.getIgnore() ) {
				numTries++;
				//If we couldn't find an attribute, this can't be split
			} else
				break;
		}

		if(attr == null) {
			setValid(false);
			return;
		}

		attributeName = attr.getName();
		
		boolean initialized = false;
		//We can't guarantee that we will find an attribute value on the first try,
		//  so keep trying until we find one or pass maxNumTries
		numTries = 0;
		String exampleLabel = null;
		// trainingData must hold at least one graph, because random.nextInt(0) throws. An array of
		// length 1 or less counts as a failed try.
		while((numTries < maxNumTries) && (!initialized)) {
			//This can't be done like a distinction because distinctions can be very rare
			ArrayList<STGraphInterface> graphs = trainingData.getGraphs();
			STGraphInterface graph = graphs.get(random.nextInt(graphs.size()));
			STAttribute attribute = null;
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
			if(items != null) {
				STItem item = items.get(random.nextInt(items.size()));
				attribute = item.getAttributeByName(attributeName);
			} 
			
			if(attribute != null && attribute.getValue() instanceof FloatArrayAttribute) {
				Attribute attrValue = attribute.getValue();
				//If this isn't a float array attribute, it won't get used, so there is no error if it is incorrect
				FloatArrayAttribute arrayAttr = (FloatArrayAttribute) attrValue;

				//This distinction requires an array of length more than 1 so the shapelet can be a different length
				//  than the whole array
				if(arrayAttr.getLength() > 1) {
					// The shapelet is sampled from an item's array, and the label of its graph is
					// recorded in exampleLabel.
					splitValue = arrayAttr.getRandomSubsequence(random);
					initialized = true;
					exampleLabel = graph.getLabel();
				} else {
					numTries++;
				}
			} else {
				numTries++;
			}
		}
		// If no usable array was found in five tries, the distinction is invalid.
		if(!initialized) {
			setValid(false);
			return;
		}
		numTries = 0;
		// maxDistance is the smallest shapelet distance in a graph of the example's label that has
		// items of the type with the attribute.
		initialized = false;
		while((numTries < maxNumTries) && (!initialized)) {
			ArrayList<STGraphInterface> graphs = trainingData.getGraphs();
			STGraphInterface graph = graphs.get(random.nextInt(graphs.size()));
			//Only process graphs with the same label as the example
			if(graph.getLabel().equalsIgnoreCase(exampleLabel) && graph.getItemsByType(isObject, type) != null) {
				STAttribute attribute = null;
				ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
				float minDistance = Float.POSITIVE_INFINITY;
				for(STItem item : items) {
					attribute = item.getAttributeByName(attributeName);
					if(attribute != null && attribute.getValue() instanceof FloatArrayAttribute) {
						Attribute attrValue = attribute.getValue();
						//If this isn't a float array attribute, it won't get used, so there is no error if it is incorrect
						FloatArrayAttribute arrayAttr = (FloatArrayAttribute) attrValue;
						float dist = arrayAttr.getShapeletDistance(splitValue);
						if(dist < minDistance) {
							minDistance = dist;
						}
					}
				}
				maxDistance = minDistance;
				initialized = minDistance != Float.POSITIVE_INFINITY;
			}
			numTries++;
		}
		if(!initialized) {
			setValid(false);
			return;
		}
	}

	/**
	 * Split data according to whether an item's array attribute is within the maximum distance of the shapelet
	 */
	@Override
	public ArrayList<Data> splitData(Data data) {
		// The result always holds yes, no and error in that order.
		ArrayList<Data> splitData = new ArrayList<Data>(3);
		Data yesData = new Data();
		Data noData = new Data();
		Data errData = new Data();

		if(!isValid()) {
			for(STGraphInterface graph : data.getGraphs()) {
				errData.addGraphNoChecks(graph);
			}
			splitData.add(yesData);
			splitData.add(noData);
			splitData.add(errData);
			return splitData;
		}

		//If we want to save the matching items, initialize the datastructure
		if(saveMatches) {
			// Replaced on every call, so only the latest split's matches are kept.
			matchingItems = new HashMap<STGraphInterface, ArrayList<? extends STItem>>();
		}

		//If this distinction was badly formed, the schema doesn't have the relevant attribute
		//For each graph, look for given obj/rel type. If it doesn't exist, this is an error case
		//If no item in a graph has the attribute, this is an error case
		//If items have the attribute but none match, this is the no case
		nextgraph:
		for(STGraphInterface graph : data.getGraphs()) {
			// A graph with no items of the type goes to the error list.
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
			if(items == null) {
				errData.addGraphNoChecks(graph);
              			continue nextgraph;
			}

			//These flags indicate matches for error handling and adding to the yes list
		   	//hasValue - In sample the shapelet distance to splitValue is <= maxDistance
		    //foundAttribute - some item had the attribute
			boolean hasValue = false;
			boolean foundAttribute = false;
			boolean madeMatch = false;

           	 	//If we're saving split points, keep track of those for the current graph in an ArrayList
            		ArrayList<STItem> matchesForGraph = new ArrayList<STItem>();
	
			//Check each of the items. If it matches, note that in matchesForGraph
			nextitem:
			for(STItem item : items) {
				//Don't consider other items if we've previously found that this graph conforms
				//  to the current distinction *and* we're not saving the matches
				if(hasValue && !saveMatches) {
					// Once an item has matched and matches are not being saved, the graph's
					// outcome is fixed.
					continue nextitem;
				}
				
				STAttribute stattr = item.getAttributeByName(attributeName);
				// The distinction is valid only when its shapelet came from a float array, so the
				// cast below holds.
				if(stattr != null) {
					//If there is an attribute, set the found flag high
					foundAttribute = true;
					
					Attribute attrValue = stattr.getValue();
					//It isn't possible to not have a cast exception here because the value could
					//  be anything. However, it is not an error because we only instantiate these
					//  distinctions for array attributes
					//This will only work for a float array attribute
                	FloatArrayAttribute arrayAttr = (FloatArrayAttribute) attrValue;

					//An item matches if its shapelet distance is within maxDistance
					float dist = arrayAttr.getShapeletDistance(splitValue);
					// A distance exactly equal to maxDistance counts as a match.
					if(dist <= maxDistance) {
						hasValue = true;
						madeMatch = true;
					} else {
						// hasValue is reset for each item; madeMatch keeps whether any item in the
						// graph matched.
						hasValue = false;
					}
					//If we're saving matches, if this item is a match, include it in the current list
					if(hasValue && saveMatches) {
						matchesForGraph.add(item);
					}
				}
			}
			//If the distinction was valid for this graph, add the graph to the yes list
			if(madeMatch) {
				yesData.addGraphNoChecks(graph);
				if(saveMatches) {
					matchingItems.put(graph, matchesForGraph);
				}
			//Otherwise, check an error did not occur. If an error occurred, add the graph to the errData
			} else {
				// The error list applies only when no item of the type carries the attribute.
				if(!foundAttribute) {
					//If no attribute was found, the type or attribute does not exist, so its an error
					errData.addGraphNoChecks(graph);
	             			continue nextgraph;
				} else {
					//Otherwise, if there were items, then this graph just didn't match
					if(!hasValue) {
							noData.addGraphNoChecks(graph);
					}
				}
			}
		}
		splitData.add(yesData);
		splitData.add(noData);
		splitData.add(errData);
		return splitData;
	}

	/**
	 * Create string that represents this distinction clearly
	 */
	@Override
	public String toString() {
		String str = "";
		if(isObject) {
			str = "Does an object of type ";
		} else {
			str = "Does a relation of type ";
		}
		str += type + " have an array attribute named " + attributeName;

		str += " with a shaplet of " + splitValue + " within distance " + maxDistance + " ?";

		return str;
	}

	/**
	 * Calculate the number of possible distinctions
	 * @param schema schema
	 * @return number of array distinctions possible with the schema
	 */
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		int arrayAttributeCount = 0;

		for(SchemaItem schemaItem : schema.getAllItems()) {
			ArrayList<SchemaAttribute> attributes = new ArrayList<SchemaAttribute>(schemaItem.getAttributes());
			for(SchemaAttribute attr : attributes) {
				if(attr.getFieldType() == FieldType.ARRAY) {
					arrayAttributeCount++;
				}
			}
		}
		
		// The same count as the partial-derivative distinction: array attributes times max time.
		// For example, 3 × 8 = 24.
		return arrayAttributeCount * schema.getMaxTime();
	}
}
