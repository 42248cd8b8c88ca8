package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.FieldType;
import stdata.STAttribute;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.attribute.ArrayAttribute;
import stdata.attribute.Attribute;
import stdata.attribute.ScalarAttribute;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

/**
 * Split data checking an array partial derivative to some value sometime in a window
 *
 */
public class ArrayPartialDerivativeDistinction extends Distinction {
	/**
	 * Threshold compared with >= against the partial-derivative values of an item's array.
	 */
	ScalarAttribute splitValue;
	/**
	 * Window in time steps passed to calculatePartialDerivative; generated values lie in 0 to
	 * getMaxTime()-1.
	 */
	int timeDifference;

	/**
	 * Constructor for testing (to set all values)
	 * @param isObject tests object or relation
	 * @param attrName attribute name
	 * @param type object or relation type
	 * @param value derivative to look for
	 * @param difference window size to look within
	 */
	public ArrayPartialDerivativeDistinction(boolean isObject, String attrName, String type, ScalarAttribute value, int difference) {
		this.isObject = isObject;
		attributeName = attrName;
		this.type = type;
		splitValue = value;
		timeDifference = difference;

		// A missing attribute name marks the distinction invalid, so every graph is sent to the
		// error list.
		if(attributeName == null) {
			setValid(false);
		}
		distinctionType = DistinctionType.ArrayPartialDerivative;
	}

	/**
	 * Constructor for generating distinctions programatically
	 * @param schema schema to localize distinctions
	 * @param random random number generator
	 * @param trainingData data to use to get split values from
	 */
	public ArrayPartialDerivativeDistinction(SchemaGraph schema, Random random, Data trainingData) {
		distinctionType = DistinctionType.ArrayPartialDerivative;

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
		
		// getMaxTime() must be positive, or nextInt throws. For example, a max time of 10 gives a
		// window of 0 to 9.
		timeDifference = random.nextInt(schema.getMaxTime());
		
		boolean initialized = false;
		//We can't guarantee that we will find an attribute value on the first try,
		//  so keep trying until we find one or pass maxNumTries
		numTries = 0;
		// A draw fails when the type is absent, the attribute is missing, or the derivative is
		// null; each failure uses one of the five tries.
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
			
			if(attribute != null) {
				Attribute attrValue = attribute.getValue();
				//If this isn't an array attribute, it won't get used, so there is no error if it is incorrect
				ArrayAttribute arrayAttr = (ArrayAttribute) attrValue;
				// Uses the same window that splitData applies, so the threshold is on the same
				// scale as the values it is compared with.
				ArrayAttribute differences = arrayAttr.calculatePartialDerivative(timeDifference);
				//differences can be null if there is one or fewer timepoints
				if(differences != null) {
					splitValue = differences.getRandomValue(random);
					initialized = true;
				} else {
					numTries++;
				}
			} else {
				numTries++;
			}
		}
		if(!initialized) {
			setValid(false);
			return;
		}
	}

	/**
	 * Split data according to whether the relevant field is present and above the given partial
	 *   derivative in a given window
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
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
			if(items == null) {
				errData.addGraphNoChecks(graph);
              			continue nextgraph;
			}

			//These flags indicate matches for error handling and adding to the yes list
		   	//hasValue - In sample has a value >= splitValue for the given partial derivative
		    //foundAttribute - some item had the attribute
			boolean hasValue = false;
			boolean foundAttribute = false;
			// foundMatch decides yes; hasValue holds only the result for the most recent item
			// checked.
			boolean foundMatch = false;

           	 	//Keep track of the matching items for the current graph in an ArrayList
            		ArrayList<STItem> matchesForGraph = new ArrayList<STItem>();
			
			//Check each of the items. If it matches, note that in matchesForGraph
			nextitem:
			for(STItem item : items) {
				//Don't consider other items if we've previously found that this graph conforms
				//  to the current distinction *and* we're not saving the matches
				if(foundMatch && !saveMatches) {
					continue nextitem;
				}
				
				STAttribute stattr = item.getAttributeByName(attributeName);
				if(stattr != null) {
					//If there is an attribute, set the found flag high
					foundAttribute = true;
					
					Attribute attrValue = stattr.getValue();
					//It isn't possible to not have a cast exception here because the value could
					//  be anything. However, it is not an error because we only instantiate these
					//  distinctions for array attributes
					ArrayAttribute arrayAttr = (ArrayAttribute) attrValue;
					// The derivative is recomputed for every item on every split.
					ArrayAttribute partialDerivative = arrayAttr.calculatePartialDerivative(timeDifference);
					//This can be null if there is only 1 data point
					if(partialDerivative != null) {
						hasValue = partialDerivative.attributeIsAnyGreaterThanOrEqualTo(splitValue);
						//If the current sample has an attribute that matches
						if(hasValue) {
							foundMatch = true;
							//Record the matching item in the current list
							matchesForGraph.add(item);
						}
					}
				}
			}
			//If the graph contains a match, add it to the yes dataset
			if(foundMatch) {
				yesData.addGraphNoChecks(graph);
				if(saveMatches) {
					matchingItems.put(graph, matchesForGraph);
				}
			//If this is an error case, add the graph to the error dataset
			//  This occurs when no item exists with this attribute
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
	 * Create a clear, understandable string representation
	 */
	@Override
	public String toString() {
		String str = "Is there ";
		if(isObject) {
			str += "an object ";
		} else {
			str += "an relation ";
		}
		str += "of type " + type + " with attribute " + attributeName + " with a partial derivative >= " + splitValue;
		str += " in " + timeDifference + " steps";
		return str;
	}

	/**
	 * Get the number of distinctions based on a schema
	 * @param schema schema
	 * @return number of distinctions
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
		// One distinction per array attribute per window size. For example, 2 array attributes × a
		// max time of 10 = 20.
		return arrayAttributeCount * schema.getMaxTime();
	}

}
