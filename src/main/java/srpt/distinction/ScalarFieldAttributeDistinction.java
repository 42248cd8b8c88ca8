/*
 * Builds and applies a yes/no test. The test asks whether a graph holds an object or relation of
 * one type whose scalar field attribute reaches a threshold, and two flags decide whether every
 * time step and every field value must reach it. The random constructor draws the type, attribute,
 * flags and threshold from the schema and from one sampled training item. splitData then sorts
 * graphs into yes, no and error sets from those fields, and toString phrases the same test as a
 * question.
 */
package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.FieldType;
import stdata.STAttribute;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.attribute.FloatScalarFieldAttribute;
import stdata.attribute.FloatScalarFieldTimestep;
import stdata.attribute.ScalarAttribute;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

public class ScalarFieldAttributeDistinction extends Distinction {
	ScalarAttribute splitValue;

	// True: the test must hold at all time steps, False: at any time step
	boolean isAllTime;
	// True: compare the field minimum (all values), False: any single value
	boolean isAllValues;

	public ScalarFieldAttributeDistinction(boolean isObject,
			String attributeName, ScalarAttribute splitValue, boolean isAllTime,
			boolean isAllValues, String type) {
		this.isObject = isObject;
		this.attributeName = attributeName;
		this.splitValue = splitValue;
		this.type = type;
		this.isAllTime = isAllTime;
		this.isAllValues = isAllValues;
		// Without a name, the test is marked invalid, so splitData sends every graph to the error
		// set.
		if (attributeName == null)
			setValid(false);
		distinctionType = DistinctionType.ScalarFieldAttribute;
	}

	public ScalarFieldAttributeDistinction(SchemaGraph schema, Random random,
			Data trainingData) {
		distinctionType = DistinctionType.ScalarFieldAttribute;
		isObject = random.nextBoolean();
		int numTries = 0;
		int maxNumTries = 5;
		SchemaAttribute attr = null;
		// The loop makes up to five draws of a type and a scalar-field attribute, and stops early
		// on a non-ignored one.
		while (numTries < maxNumTries) {
			numTries++;
			type = schema.getRandomItem(isObject, random);
			attr = schema.getRandomAttribute(isObject, type, random,
					FieldType.SCALAR_FIELD);
			if (attr != null && !attr.getIgnore()) {
				break;
			}
		}

		// Only a null attribute after the draws invalidates the test, because the name is needed
		// later to look up attributes on items.
		if (attr == null) {
			setValid(false);
			return;
		}
		attributeName = attr.getName();
		isAllTime = random.nextBoolean();
		isAllValues = random.nextBoolean();

		ArrayList<STGraphInterface> graphs = trainingData
				.getGraphs();
		// Random.nextInt throws IllegalArgumentException for a bound of zero. So at least one
		// training graph is needed here, and the chosen item list and field must also be
		// non-empty.
		STGraphInterface graph = graphs.get(random
				.nextInt(graphs.size()));
		ArrayList<? extends STItem> items = graph.getItemsByType(
				isObject, type);
		STAttribute attribute = null;
		numTries = 0;
		// A graph without this type returns null, so up to five more random graphs are tried.
		while ((items == null) && (numTries < maxNumTries)) {
			numTries++;
			graph = graphs.get(random.nextInt(graphs.size()));
			items = graph.getItemsByType(isObject, type);
		}
		if (items == null) {
			setValid(false);
			return;
		}

		STItem item = items.get(random.nextInt(items.size()));
		attribute = item.getAttributeByName(attributeName);
		if (attribute == null) {
			setValid(false);
			return;
		}
		// Assumes SCALAR_FIELD values are FloatScalarFieldAttribute; any other value throws
		// ClassCastException.
		FloatScalarFieldAttribute attrValue = (FloatScalarFieldAttribute) attribute
				.getValue();
		FloatScalarFieldTimestep timeStep = (FloatScalarFieldTimestep) attrValue
				.getTimestep(random.nextInt(attrValue.getLength()));
		// With both flags true, the threshold is the field's minimum over all time. Otherwise the
		// time step drawn above supplies either its minimum or one random value.
		if (isAllTime) {
			if (isAllValues)
				splitValue = attrValue.getMinimumOverAllTime();
			else
				splitValue = timeStep.getRandomValue(random);
		} else {
			if (isAllValues)
				splitValue = timeStep.getMinimumValue();
			else
				splitValue = timeStep.getRandomValue(random);
		}
	}

	/**
	 * Returns three sets in the fixed order yes, no, error, and every input graph lands in exactly
	 * one of them.
	 */
	public ArrayList<Data> splitData(Data data) {
		ArrayList<Data> splitData = new ArrayList<Data>(3);
		Data yesData = new Data();
		Data noData = new Data();
		Data errData = new Data();

		if (!isValid()) {
			for (STGraphInterface graph : data.getGraphs()) {
				errData.addGraphNoChecks(graph);
			}
			splitData.add(yesData);
			splitData.add(noData);
			splitData.add(errData);
			return splitData;
		}

		if (saveMatches)
			matchingItems = new HashMap<>();
		for (STGraphInterface graph : data.getGraphs()) {
			ArrayList<? extends STItem> items = graph.getItemsByType(
					isObject, type);
			if (items == null) {
				errData.addGraphNoChecks(graph);
				continue;
			}

			boolean hasValue = false;
			boolean foundAttribute = false;
			ArrayList<STItem> matchesForGraph = new ArrayList<STItem>();
			for (STItem item : items) {
				// Once one item has matched and matches are not kept, later items cannot change
				// the graph's outcome.
				if (hasValue && !saveMatches)
					break;
				STAttribute stattr = item.getAttributeByName(attributeName);
				if (stattr != null) {
					foundAttribute = true;
					// hasValue tells of this item alone until it is recorded, then of the graph again
					boolean graphHasValue = hasValue;
					hasValue = false;
					FloatScalarFieldAttribute sattr = (FloatScalarFieldAttribute) stattr
							.getValue();
					if (isAllTime && isAllValues) {
						if (sattr.isFieldMinimumAlwaysGreaterThanOrEqualTo(splitValue))
							hasValue = true;
					} else if (isAllTime && !isAllValues) {
						if (sattr.isAlwaysGreaterThanOrEqualTo(splitValue))
							hasValue = true;
					} else if (!isAllTime && isAllValues) {
						if (sattr.isFieldMinimumEverGreaterThanOrEqualTo(splitValue))
							hasValue = true;
					} else if (!isAllTime && !isAllValues) {
						if (sattr.isEverGreaterThanOrEqualTo(splitValue))
							hasValue = true;
					}
					// Example with saveMatches on and items A (passes), B (fails), C (passes): B
					// resets hasValue, so B is not recorded, and graphHasValue then restores true.
					// The graph goes to yes with matches [A, C].
					if (hasValue)
						matchesForGraph.add(item);
					hasValue |= graphHasValue;
				}
			}
			if (hasValue) {
				yesData.addGraphNoChecks(graph);
				if (saveMatches)
					matchingItems.put(graph, matchesForGraph);
			} else {
				// If no item of the type carries the attribute, the graph counts as an error
				// rather than a no.
				if (!foundAttribute) {
					errData.addGraphNoChecks(graph);
				} else if (!hasValue) {
					noData.addGraphNoChecks(graph);
				}
			}
		}

		splitData.add(yesData);
		splitData.add(noData);
		splitData.add(errData);
		return splitData;
	}

	public String toString() {
		String str = "Is there a ";
		if (isObject)
			str += "object ";
		else
			str += "relation ";
		str += "of type " + type + " with a ScalarFieldAttribute "
				+ this.attributeName;
		if (isAllTime) {
			if (isAllValues) {
				str += " with all times and all values >= ";
			} else {
				str += " with all times and any value >= ";
			}
		} else {
			if (isAllValues) {
				str += " with any times and all values >= ";
			} else {
				str += " with any times and any value >= ";
			}
		}
		str += splitValue;
		return str;
	}

	/**
	 * Counts scalar-field attributes over all schema items, ignored ones included, and multiplies
	 * by maxTime and by 4. For example, 3 attributes and maxTime 10 give 120.
	 */
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		int scalarFieldAttributeCount = 0;
		for (SchemaItem schemaItem : schema.getAllItems()) {
			ArrayList<SchemaAttribute> attributes = new ArrayList<SchemaAttribute>(
					schemaItem.getAttributes());
			for (SchemaAttribute attr : attributes) {
				if (attr.getFieldType() == FieldType.SCALAR_FIELD)
					scalarFieldAttributeCount++;
			}
		}
		return scalarFieldAttributeCount * schema.getMaxTime() * 4;
	}
}
