/*
 * Builds and applies a test on a summary statistic of a scalar field attribute of one object or
 * relation type. The statistic is average, standard deviation, maximum, minimum, area or volume,
 * and the test checks it with >= at every time step or at some time step. The random constructor
 * picks the type, attribute, statistic and time mode, then takes the threshold from that statistic
 * on one random time step of one sampled training item. splitData routes each graph into yes, no
 * or error sets, and toString turns the same choices into a question.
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

public class ScalarFieldStatisticsDistinction extends Distinction {
	ScalarAttribute splitValue;
	/**
	 * Chooses which statistic both the threshold and the per-item comparison use; the two must
	 * agree for the threshold to make sense.
	 */
	FieldStatisticalTests statTest;
	/**
	 * True selects the "Always" comparison methods, and false selects the "Ever" ones.
	 */
	boolean isAllTime;

	public ScalarFieldStatisticsDistinction(boolean isObject,
			String attributeName, ScalarAttribute splitValue,
			boolean isAllTime, FieldStatisticalTests statTest, String type) {
		this.isObject = isObject;
		this.attributeName = attributeName;
		this.splitValue = splitValue;
		this.type = type;
		this.isAllTime = isAllTime;
		this.statTest = statTest;
		// A null name makes the test invalid, and splitData then returns every graph as an error.
		if (attributeName == null)
			setValid(false);
		distinctionType = DistinctionType.ScalarFieldStatistics;
	}

	public ScalarFieldStatisticsDistinction(SchemaGraph schema,
			Random random, Data trainingData) {
		distinctionType = DistinctionType.ScalarFieldStatistics;
		SchemaAttribute attr;
		isObject = random.nextBoolean();
		int numTries = 0;
		int maxNumTries = 5;
		attr = null;
		// Tries at most five schema draws and stops early at a non-ignored scalar-field attribute.
		while (numTries < maxNumTries) {
			type = schema.getRandomItem(isObject, random);
			attr = schema.getRandomAttribute(isObject, type, random,
					FieldType.SCALAR_FIELD);
			numTries++;
			if (attr != null && !attr.getIgnore())
				break;
		}
		if (attr == null) {
			setValid(false);
			return;
		}
		attributeName = attr.getName();
		// Uniform draw over every constant of FieldStatisticalTests.
		statTest = FieldStatisticalTests.values()[random
				.nextInt(FieldStatisticalTests.values().length)];
		isAllTime = random.nextBoolean();

		ArrayList<STGraphInterface> graphs = trainingData
				.getGraphs();
		STGraphInterface graph = graphs.get(random
				.nextInt(graphs.size()));
		ArrayList<? extends STItem> items = graph.getItemsByType(
				isObject, type);
		STAttribute attribute = null;
		numTries = 0;
		// A sampled graph without items of the type returns null. Up to five more random draws are
		// made before the test is marked invalid.
		while ((items == null) && (numTries < maxNumTries)) {
			numTries++;
			graph = graphs.get(random.nextInt(graphs.size()));
			items = graph.getItemsByType(isObject, type);
		}
		if (items == null) {
			setValid(false);
			return;
		}
		// Random.nextInt needs a positive bound, so the training data, the item list and the
		// field's time steps must each be non-empty.
		STItem item = items.get(random.nextInt(items.size()));
		attribute = item.getAttributeByName(attributeName);
		if (attribute == null) {
			setValid(false);
			return;
		}
		// The field value is cast as FieldAttribute here, but as FloatScalarFieldAttribute in
		// splitData.
		FieldAttribute attrValue = (FieldAttribute) attribute
				.getValue();
		FloatScalarFieldTimestep timeStep = (FloatScalarFieldTimestep) attrValue
				.getTimestep(random.nextInt(attrValue.getLength()));
		// Calculate split value
		if (statTest == FieldStatisticalTests.AVERAGE) {
			// Each branch pairs a statistic with the matching time-step getter. For example, MAX
			// on a step whose values are 2, 5 and 3 sets the threshold to 5.
			splitValue = timeStep.getAverage();
		} else if (statTest == FieldStatisticalTests.STD) {
			splitValue = timeStep.getStandardDeviation();
		} else if (statTest == FieldStatisticalTests.MAX) {
			splitValue = timeStep.getMaximumValue();
		} else if (statTest == FieldStatisticalTests.MIN) {
			splitValue = timeStep.getMinimumValue();
		} else if (statTest == FieldStatisticalTests.AREA) {
			splitValue = timeStep.getArea();
		} else if (statTest == FieldStatisticalTests.VOLUME) {
			splitValue = timeStep.getVolume();
		}
	}

	/**
	 * Returns three sets in the order yes, no, error, and each graph goes to exactly one of them.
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

		// The map is rebuilt on each call, so it only describes the latest split.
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
				// When matches are not kept, the first passing item decides the graph and the scan
				// ends.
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
					// The statistic is tested either at every time step or at any time step
					// against the same threshold.
					if (isAllTime) {
						if (statTest == FieldStatisticalTests.AVERAGE) {
							if (sattr.isFieldAverageAlwaysGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.STD) {
							if (sattr.isFieldStandardDeviationAlwaysGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.MAX) {
							if (sattr.isFieldMaximumAlwaysGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.MIN) {
							if (sattr.isFieldMinimumAlwaysGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.AREA) {
							if (sattr.isFieldAreaAlwaysGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.VOLUME) {
							if (sattr.isFieldVolumeAlwaysGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						}
					} else {
						if (statTest == FieldStatisticalTests.AVERAGE) {
							if (sattr.isFieldAverageEverGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.STD) {
							if (sattr.isFieldStandardDeviationEverGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.MAX) {
							if (sattr.isFieldMaximumEverGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.MIN) {
							if (sattr.isFieldMinimumEverGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.AREA) {
							if (sattr.isFieldAreaEverGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						} else if (statTest == FieldStatisticalTests.VOLUME) {
							if (sattr.isFieldVolumeEverGreaterThanOrEqualTo(splitValue))
								hasValue = true;
						}
					}
					// Example with saveMatches on and items A (passes), B (fails), C (passes): B
					// clears hasValue so it is not recorded, then graphHasValue restores true. The
					// graph is yes with matches [A, C].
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
				// No item carrying the attribute sends the graph to error; otherwise a graph with
				// no passing item goes to no.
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

	/**
	 * Builds the question from the same isObject, type, isAllTime and statTest values that
	 * splitData uses, ending with the threshold.
	 */
	public String toString() {
		String str = "Is there a ";
		if (isObject)
			str += "object ";
		else
			str += "relation ";
		str += "of type " + type + " with a ScalarFieldAttribute "
				+ this.attributeName;
		// Each phrase mirrors a branch in splitData, so adding a statistic there needs a matching
		// phrase here.
		if (isAllTime) {
			if (statTest == FieldStatisticalTests.AVERAGE) {
				str += " where the average value over all time steps is >= ";
			} else if (statTest == FieldStatisticalTests.STD) {
				str += " where the standard deviation over all time steps is >= ";
			} else if (statTest == FieldStatisticalTests.MAX) {
				str += " where the maximum value over all time steps is >= ";
			} else if (statTest == FieldStatisticalTests.MIN) {
				str += " where the minimum value over all time steps is >= ";
			} else if (statTest == FieldStatisticalTests.AREA) {
				str += " where the area over all time steps is >= ";
			} else if (statTest == FieldStatisticalTests.VOLUME) {
				str += " where the volume over all time steps is >= ";
			}
		} else {
			if (statTest == FieldStatisticalTests.AVERAGE) {
				str += " where the average value over any time steps is >= ";
			} else if (statTest == FieldStatisticalTests.STD) {
				str += " where the standard deviation over any time steps is >= ";
			} else if (statTest == FieldStatisticalTests.MAX) {
				str += " where the maximum value over any time steps is >= ";
			} else if (statTest == FieldStatisticalTests.MIN) {
				str += " where the minimum value over any time steps is >= ";
			} else if (statTest == FieldStatisticalTests.AREA) {
				str += " where the area over any time steps is >= ";
			} else if (statTest == FieldStatisticalTests.VOLUME) {
				str += " where the volume over any time steps is >= ";
			}
		}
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
		// Counts every SCALAR_FIELD attribute over all schema items, ignored ones included, and
		// multiplies by maxTime and by 8. For example, 3 attributes and maxTime 10 give 240.
		return scalarFieldAttributeCount * schema.getMaxTime() * 8;
	}
}
