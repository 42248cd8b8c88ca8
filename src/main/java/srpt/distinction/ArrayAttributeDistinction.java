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
 * Split data checking an array attribute against some value
 *
 */
public class ArrayAttributeDistinction extends Distinction {
	/**
	 * Threshold compared against the elements of the array attribute; generated instances take it
	 * from one element of a training item.
	 */
	ScalarAttribute splitValue;

	// indicates if == or >= 
	boolean isEquals;
	// indicates if it must be any time or all the time
	boolean isAll;

	/**
	 * Constructor for testing (allow all values to be set)
	 * @param isObject tests object or relation
	 * @param attrName attribute name
	 * @param value attribute level to use for split
	 * @param isEquals use == (true) or >= (false)
	 * @param isAll split if all elements (true) or at least 1 element (false) matches
	 * @param type object or relation type to test
	 */
	public ArrayAttributeDistinction(boolean isObject, String attrName, ScalarAttribute value, boolean isEquals, boolean isAll, String type) {
		this.isObject = isObject;
		attributeName = attrName;
		splitValue = value;
		this.isEquals = isEquals;
		this.isAll = isAll;
		this.type = type;

		// A missing attribute name marks the distinction invalid, so splitData sends every graph
		// to the error list.
		if(attributeName == null) {
			setValid(false);
		}
		distinctionType = DistinctionType.ArrayAttribute;
	}

	/**
	 * Constructor for test generation
	 * @param schema schema to localize tests
	 * @param random random number generator
	 * @param trainingData data to use to get split values from
	 */
	public ArrayAttributeDistinction(SchemaGraph schema, Random random, Data trainingData) {
		distinctionType = DistinctionType.ArrayAttribute;

		//Controls the number of times to try building a distinction
		//  before abandoning it. FIXME -- make a parameter
		int maxNumTries = 5;
		
		// Object versus relation is chosen once; the retries below only redraw the type and
		// attribute under that choice.
		isObject = random.nextBoolean();
		
		//We can't guarantee that we will find an attribute on the first try,
		//  so keep trying until we find one or pass maxNumTries
		int numTries = 0;
		SchemaAttribute attr = null;
		// Up to five draws; the loop stops at the first array attribute that is not marked
		// ignored.
		while((numTries < maxNumTries) ) {
			type = schema.getRandomItem(isObject, random);
			attr = schema.getRandomAttribute(isObject, type, random, FieldType.ARRAY);
				
			if(attr == null || attr.getIgnore() ) {
				numTries++;
				//If we couldn't find an attribute, this can't be split
			} else
				break;
		}

		// With no attribute there is nothing to test, so the distinction is marked invalid and
		// left without a split value.
		if(attr == null) {
			setValid(false);
			return;
		}

		attributeName = attr.getName();

		// Two independent coin flips give one of four tests: == or >=, combined with any element
		// or all elements.
		isEquals = random.nextBoolean();
		isAll = random.nextBoolean();

		boolean initialized = false;
		//We can't guarantee that we will find an attribute value on the first try,
		//  so keep trying until we find one or pass maxNumTries
		numTries = 0;
		// The threshold is sampled from real training data. A draw fails when the graph has no
		// items of the type or the chosen item lacks the attribute. trainingData must hold at
		// least one graph, because random.nextInt(0) throws.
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
				// The threshold is a single element picked at random from that item's array.
				splitValue = arrayAttr.getRandomValue(random);

				initialized = true;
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
	 * Split data according to whether an item's array attribute matches the split value.
	 */
	@Override
	public ArrayList<Data> splitData(Data data) {
		// The result always holds yes, no and error in that order, even for an invalid
		// distinction.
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
			// Replaced on every call, so it holds only the matches from the latest split.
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
					// outcome is fixed, so the remaining items are skipped.
					continue nextitem;
				}
				
				STAttribute stattr = item.getAttributeByName(attributeName);
				if(stattr != null) {
					foundAttribute = true;
					Attribute attr = stattr.getValue();
					//It isn't possible to not have a cast exception here because the value could
					//  be any type.
					ArrayAttribute arrayAttr = (ArrayAttribute) attr;
					if(isEquals) {
						if(isAll) {
							// hasValue is overwritten for each item; madeMatch records whether any
							// item matched. For example, if item 1 matches and item 2 does not,
							// the graph still goes to yes.
							hasValue = arrayAttr.attributeAllEquals(splitValue);
						} else {
							hasValue = arrayAttr.attributeAnyEquals(splitValue);
						}
					} else {
						if(isAll) {
							hasValue = arrayAttr.attributeAreAllGreaterThanOrEqualTo(splitValue);
						} else {
							hasValue = arrayAttr.attributeIsAnyGreaterThanOrEqualTo(splitValue);
						}
					}
					//If we're saving matches, if this item is a match, include it in the current list
					if(hasValue && saveMatches) {
						matchesForGraph.add(item);
					}

					if(hasValue) {
						madeMatch = true;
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
				// The error list applies only when no item of the type carries the attribute, even
				// if items of the type exist.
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
	 * Create understandable string representation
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
		if(isEquals) {
			if(isAll) {
				str += " with all values = " + splitValue + "?";
			} else {
				str += " with any value = " + splitValue + "?";
			}
		} else {
			if(isAll) {
				str += " with all values >= " + splitValue + "?";
			} else {
				str += " with any value >= " + splitValue + "?";
			}
		}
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
		
		// The count is array attributes across all items, including ignored ones, times the number
		// of statistical tests. For example, 3 array attributes × 4 tests = 12.
		return arrayAttributeCount * (ArrayStatisticalTests.values().length) ;
	}
}
