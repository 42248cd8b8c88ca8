/*
 * Builds and applies a test asking whether an object or relation of one type has a scalar field
 * whose gradient magnitude reaches a threshold at some point. The random constructor picks the
 * type and attribute from the schema. It takes the threshold from the largest gradient magnitude
 * in one random time step of one sampled training item. splitData sorts graphs into yes, no and
 * error sets by that test, and toString states it as a question.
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
import stdata.attribute.FieldAttribute;
import stdata.attribute.FloatScalarFieldAttribute;
import stdata.attribute.FloatScalarFieldTimestep;
import stdata.attribute.ScalarAttribute;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

public class ScalarFieldGradientDistinction extends Distinction {
	/**
	 * Gradient-magnitude threshold, set only by a constructor.
	 */
	ScalarAttribute splitValue;

	public ScalarFieldGradientDistinction(boolean isObject,
			String attributeName, ScalarAttribute splitValue, String type) {
		this.isObject = isObject;
		this.attributeName = attributeName;
		this.splitValue = splitValue;
		this.type = type;
		if (attributeName == null)
			setValid(false);
		distinctionType = DistinctionType.ScalarFieldGradient;
	}

	public ScalarFieldGradientDistinction(SchemaGraph schema, Random random,
			Data trainingData) {
		distinctionType = DistinctionType.ScalarFieldGradient;
		isObject = random.nextBoolean();
		int numTries = 0;
		int maxNumTries = 5;
		SchemaAttribute attr = null;
		// Up to five schema draws; the loop stops early once a non-ignored scalar-field attribute
		// is found.
		while (numTries < maxNumTries) {
			type = schema.getRandomItem(isObject, random);
			attr = schema.getRandomAttribute(isObject, type, random,
					FieldType.SCALAR_FIELD);
			numTries++;
			if (attr != null && !attr.getIgnore())
				break;
		}
		// An ignored attribute from the final draw still passes this check; only null stops
		// construction.
		if (attr == null) {
			setValid(false);
			return;
		}
		attributeName = attr.getName();

		ArrayList<STGraphInterface> graphs = trainingData
				.getGraphs();
		STGraphInterface graph = graphs.get(random
				.nextInt(graphs.size()));
		STAttribute attribute = null;
		ArrayList<? extends STItem> items = graph.getItemsByType(
				isObject, type);
		numTries = 0;
		// Graphs lacking the type yield null; up to five more random graphs are tried before the
		// test is marked invalid.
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
		FieldAttribute attrValue = (FieldAttribute) attribute
				.getValue();
		// The time step is chosen uniformly among the field's steps, so a field with zero steps
		// throws from Random.nextInt.
		FloatScalarFieldTimestep timeStep = (FloatScalarFieldTimestep) attrValue
				.getTimestep(random.nextInt(attrValue.getLength()));
		// Using a real item's maximum means that item's own step passes the >= test.
		splitValue = timeStep.getMaximumGradientMagnitude();
	}

	/**
	 * Returns yes, no and error sets in that order. An invalid test puts all graphs in error.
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
				// Without saving matches, one passing item settles the graph, so the scan stops.
				if (hasValue && !saveMatches)
					break;
				STAttribute stattr = item.getAttributeByName(attributeName);
				if (stattr != null) {
					foundAttribute = true;
					FloatScalarFieldAttribute sattr = (FloatScalarFieldAttribute) stattr
							.getValue();
					// Here hasValue is only ever set to true, so matchesForGraph needs no per-item
					// reset.
					if (sattr.isGradientMagnitudeEverGreaterThanOrEqualTo(splitValue)) {
						matchesForGraph.add(item);
						hasValue = true;
					}
				}
			}
			if (hasValue) {
				yesData.addGraphNoChecks(graph);
				if (saveMatches)
					matchingItems.put(graph, matchesForGraph);
			} else {
				// No item carrying the attribute means an error; items that carry it but all fail
				// mean no.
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
		str += " that ever has a magnitude of the gradient >= ";
		str += splitValue;
		return str;
	}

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
		// Counts scalar-field attributes and scales by maxTime only, with no flags involved. For
		// example, 3 attributes and maxTime 10 give 30.
		return scalarFieldAttributeCount * schema.getMaxTime();
	}
}
