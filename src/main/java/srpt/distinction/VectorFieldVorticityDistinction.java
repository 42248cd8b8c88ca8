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
import stdata.attribute.FloatVectorFieldAttribute;
import stdata.attribute.FloatVectorFieldTimestep;
import stdata.attribute.ScalarAttribute;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

import utilities.CompassPoints;

/**
 * Splits graphs on a 3D vector field at one z-level. It either tests horizontal vorticity
 * magnitude against splitValue or tests the average horizontal vorticity angle against splitAngle.
 */
public class VectorFieldVorticityDistinction extends Distinction {

	ScalarAttribute splitValue;
	boolean isMagnitude;
	boolean isMaximum;
	int zLevel;
	CompassPoints splitAngle;

	/**
	 * splitValue and isMaximum apply only when isMagnitude is true. splitAngle applies only when
	 * it is false.
	 */
	public VectorFieldVorticityDistinction(boolean isObject, String attributeName, String type ,
			ScalarAttribute splitValue, boolean isMagnitude, boolean isMaximum, int zLevel, CompassPoints splitAngle) {
		this.splitValue = splitValue;
		this.isMagnitude = isMagnitude;
		this.isMaximum = isMaximum;
		this.zLevel = zLevel;
		this.splitAngle = splitAngle;
		this.attributeName = attributeName;
		this.type = type;
		this.isObject = isObject;
		// Without an attribute name the distinction is invalid, and every graph then goes to the
		// error set.
		if (attributeName == null) {
			setValid(false);
		}
		this.distinctionType = DistinctionType.VectorFieldVorticity;
	}

	public VectorFieldVorticityDistinction(SchemaGraph schema, Random random, Data trainingData) {
		this.distinctionType = DistinctionType.VectorFieldVorticity;

		// Randomly select whether the distinction attribute class
		// is for an object or a relation.
		this.isObject = random.nextBoolean();
		int numTries = 0;
		int maxNumTries = 5;
		SchemaAttribute attr = null;
		// Up to five draws; only 3D vector fields are candidates here.
		while (numTries < maxNumTries) {
			this.type = schema.getRandomItem(isObject, random);
			attr = schema.getRandomAttribute(isObject, this.type, random, FieldType.VECTOR3D_FIELD);

			if (attr == null || attr.getIgnore()) {
				numTries++;
			} else {
				break;
			}
		}
		if (attr == null) {
			setValid(false);
			return;
		} else {
			this.attributeName = attr.getName();
		}

		// At this point, we have a distinction class and either object or relation type,
		// so, now we want to select a value for a field attribute as the splitValue.
		this.isMagnitude = random.nextBoolean();
		ArrayList<STGraphInterface> graphs = trainingData.getGraphs();

		// Randomly select a graph from the training data.
		STGraphInterface graph = graphs.get(random.nextInt(graphs.size()));
		ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);

		// There is a chance that the graph doesn't have an item of the desired type.
		// If so, we need to find a graph that does, or throw out this distinction
		// if we haven't found one recently enough.
		STAttribute attribute = null;
		numTries = 0;
		while (items == null && numTries < maxNumTries) {
			graph = graphs.get(random.nextInt(graphs.size()));
			items = graph.getItemsByType(isObject, type);
			numTries++;
		}

		if (items == null) {
			setValid(false);
			return;
		}

		// If we get here, then items != null and it can't be null again.
		// But, we can still have the problem where the item is chosen, but
		// the attribute doesn't have a value associated with that item.  If
		// that's the case, then the distinction is marked invalid.
		STItem item = items.get(random.nextInt(items.size()));
		attribute = item.getAttributeByName(this.attributeName);

		if (attribute == null) {
			setValid(false);
			return;
		}

		// Now, we can safely obtain the appropriate attribute value by calling the AttributeValue instance.
		FieldAttribute attrValue = (FieldAttribute)attribute.getValue();
		// Assumes the attribute value is a FieldAttribute with vector timesteps and at least one
		// timestep.
		FloatVectorFieldTimestep timeStep = (FloatVectorFieldTimestep) attrValue.getTimestep(random.nextInt(attrValue.getLength()));


		// Select a z-level at random.
		this.zLevel = timeStep.getRandomZLevel(random);

		// Now that we know the z-level, we can obtain a minimum or maximum
		// split value as appropriate.
		if (isMagnitude) {
			// A maximum threshold is tested with >= and a minimum threshold with <=, so each test
			// holds at the sampled timestep's extreme.
			this.isMaximum = random.nextBoolean();
			if (isMaximum) {
				this.splitValue = timeStep.getMaximumHorizontalVorticityMagnitude(zLevel);
			} else {
				this.splitValue = timeStep.getMinimumHorizontalVorticityMagnitude(zLevel);
			}
		} else {
			// For the angle form, splitValue is null and isMaximum keeps its default of false;
			// only splitAngle is used.
			this.splitValue = null;
			// Each compass point is equally likely.
			this.splitAngle = CompassPoints.values()[random.nextInt(CompassPoints.values().length)];
		}

	}

	@Override
	public ArrayList<Data> splitData(Data data) {

		// Always returns three sets in the order yes, no, error, including when the distinction is
		// invalid.
		ArrayList<Data> splitData = new ArrayList<Data>(3);
		Data yesData = new Data();
		Data noData = new Data();
		Data errData = new Data();

		if (!isValid()) {
			// If the distinction is not valid, then we put everything into the
			// error dataset.
			for (STGraphInterface graph : data.getGraphs()) {
				errData.addGraphNoChecks(graph);
			}

			splitData.add(yesData);
			splitData.add(noData);
			splitData.add(errData);
			return splitData;
		}

		if (saveMatches) {
			// A fresh map on each call, so only the matches from the latest split are kept.
			this.matchingItems = new HashMap<>();
		}

		// For all the graphs in the data set.
		for (STGraphInterface graph : data.getGraphs()) {
			// Get the items from the graph.
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);

			// Check if the graph has an item of the type specified by the distinction.
			// If not, we will place it into the error set.
			if (items == null) {
				errData.addGraphNoChecks(graph);
				continue;
			}

			// Track if we have a value satisfying the distinction in the graph
			boolean hasValue = false;

			// Track if we've found an item with an attribute that matches the name of
			// the attribute in the distinction.
			boolean foundAttribute = false;

			ArrayList<STItem> matchesForGraph = new ArrayList<STItem>();

			// Check the items
			for (STItem item : items) {
				// Without saveMatches the first match decides the graph; with it every item is
				// checked so that all matches are recorded.
				if (hasValue && !saveMatches) break;

				STAttribute stattr = item.getAttributeByName(attributeName);

				if (stattr != null) {

					foundAttribute = true;

					FloatVectorFieldAttribute sattr = (FloatVectorFieldAttribute)stattr.getValue();

					// isMagnitude selects which fields are used: splitValue with isMaximum, or
					// splitAngle.
					if (isMagnitude) {

						if (isMaximum) {
							if (sattr.isHorizontalVorticityEverGreaterThanOrEqualTo(splitValue, zLevel)) {
								matchesForGraph.add(item);
								hasValue = true;
							}
						} else {
							if (sattr.isHorizontalVorticityEverLessThanOrEqualTo(splitValue, zLevel)) {
								matchesForGraph.add(item);
								hasValue = true;
							}
						}
					} else {
						if (sattr.isAverageHorizontalVorticityAngleCloseTo(splitAngle, zLevel)) {
							matchesForGraph.add(item);
							hasValue = true;
						}
					}
				}
			}

			// A graph goes to the no set only if some item had the attribute; otherwise it goes to
			// the error set.
			if (hasValue) {
				yesData.addGraphNoChecks(graph);
				if (saveMatches)
					matchingItems.put(graph, matchesForGraph);
			} else {
				if (!foundAttribute) {
					// If we haven't found an item with an attribute that matches the name
					// of the attribute specified by the distinction, then we've encountered
					// problems for the graph, so we throw it into the error dataset.
					errData.addGraphNoChecks(graph);
				} else if (!hasValue) {
					// If we didn't have an item that satisfies the distinction,
					// then send the graph to the noData dataset.
					noData.addGraphNoChecks(graph);
				}
			}
		}

		splitData.add(yesData);
		splitData.add(noData);
		splitData.add(errData);
		return splitData;
	}

	/* (non-Javadoc)
	 * @see srpt.distinction.Distinction#toString()
	 */
	@Override
	public String toString() {
		String description = "Is there a ";
		if (isObject) {
			description += "object ";
		} else {
			description += "relation ";
		}
		description += "of type " + type + " with a 3D" + " VectorFieldAttribute " + attributeName;
		if (isMagnitude) {
			if (isMaximum) {
				description += " that ever has a maximum horizontal vorticity magnitude value value >= ";
			} else {
				description += " that ever has a minimum horizontal vorticity magnitude value value <= ";
			}
			description += "" + splitValue;
		} else {
			description += " that ever has a the average angle of the horizontal vorticity vector field within 22.5 degrees of " + splitAngle;
		}
		description += "  at z-level " + zLevel;
		return description;
	}

	/**
	 * Counts only 3D vector field attributes. For example, 2 such attributes with a max time of 5
	 * give 2 * 5 * 4 = 40.
	 */
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		int vectorFieldAttributeCount = 0;
		for (SchemaItem schemaItem: schema.getAllItems()) {
			ArrayList<SchemaAttribute> attributes = new ArrayList<SchemaAttribute>(schemaItem.getAttributes());
			for (SchemaAttribute attr: attributes) {
				if (attr.getFieldType() == FieldType.VECTOR3D_FIELD) {
					vectorFieldAttributeCount++;
				}
			}
		}
		return vectorFieldAttributeCount * schema.getMaxTime() * 4;
	}
}
