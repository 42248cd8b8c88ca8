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

/**
 * Splits graphs by whether any item of the chosen type has a 2D or 3D vector field whose
 * divergence ever reaches at least splitValue, or whose convergence ever reaches at most
 * splitValue, at zLevel.
 */
public class VectorFieldDivergenceDistinction extends Distinction {

	ScalarAttribute splitValue;
	boolean isDivergence;
	int zLevel;
	boolean is2D;

	public VectorFieldDivergenceDistinction(boolean isObject,
			String attributeName, String type,
			ScalarAttribute splitValue,
			boolean isDivergence, int zLevel, boolean is2d) {
		this.isObject = isObject;
		this.attributeName = attributeName;
		this.type = type;
		this.splitValue = splitValue;
		this.isDivergence = isDivergence;
		this.zLevel = zLevel;
		this.is2D = is2d;
		// Without an attribute name the distinction is invalid, and splitData then sends every
		// graph to the error set.
		if (attributeName == null) {
			setValid(false);
		}
		this.distinctionType = DistinctionType.VectorFieldDivergence;
	}

	public VectorFieldDivergenceDistinction(SchemaGraph schema, Random random, Data trainingData) {
		this.distinctionType = DistinctionType.VectorFieldDivergence;

		// Randomly select whether the distinction attribute class
		// is for an object or a relation.
		this.isObject = random.nextBoolean();
		this.is2D = random.nextBoolean();
		int numTries = 0;
		int maxNumTries = 5;
		SchemaAttribute attr = null;
		// Up to five draws of item type and attribute; the first non-null attribute that is not
		// ignored ends the loop.
		while (numTries < maxNumTries) {
			this.type = schema.getRandomItem(isObject, random);
			if (is2D) {
				attr = schema.getRandomAttribute(isObject, this.type, random, FieldType.VECTOR2D_FIELD);
			} else {
				attr = schema.getRandomAttribute(isObject, this.type, random, FieldType.VECTOR3D_FIELD);
			}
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
		this.isDivergence = random.nextBoolean();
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


		// Select a z-level at random if the dataset is 3D,
		// otherwise select z-level 0.
		if (this.is2D) {
			// A 2D field has only one level, so it always uses z-level 0.
			zLevel = 0;
		} else {
			zLevel = timeStep.getRandomZLevel(random);
		}

		// Now that we know the z-level, we can obtain a minimum or maximum
		// split value as appropriate.
		if (this.isDivergence) {
			this.splitValue = timeStep.getMinimumDivergence(zLevel);
		} else {
			this.splitValue = timeStep.getMaximumDivergence(zLevel);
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
			this.matchingItems = new HashMap<STGraphInterface, ArrayList<? extends STItem>>();
		}

		// For all the graphs in the data set.
		for (STGraphInterface graph : data.getGraphs()) {
			// Get the items from the graph.
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);

			// Check if the graph has an item of the type specified by the distinction.
			// If not, we will place it into the error set.
			if (items == null) {
				// A graph with no items of the type goes to the error set, not the no set.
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

					if (isDivergence) {
						if (sattr.isDivergenceEverGreaterThanOrEqualTo(splitValue, zLevel)) {
							matchesForGraph.add(item);
							hasValue = true;
						}
					} else {
						if (sattr.isConvergenceEverLessThanOrEqualTo(splitValue, zLevel)) {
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
				// matchingItems only ever holds graphs that were sent to the yes set.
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
		description += "of type " + type + " with a ";
		if (is2D) {
			description += "2D ";
		} else {
			description += "3D ";
		}
		description += " VectorFieldAttribute " + attributeName;
		if (isDivergence) {
			description += " that ever has a divergence value >= ";
		} else {
			description += " that ever has a convergence value <= ";
		}
		description += splitValue + " at z-level " + zLevel;
		return description;
	}

	/**
	 * Counts 2D and 3D vector field attributes across all schema items. For example, 3 such
	 * attributes with a max time of 10 give 3 * 10 * 4 = 120.
	 */
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		int vectorFieldAttributeCount = 0;
		for (SchemaItem schemaItem: schema.getAllItems()) {
			ArrayList<SchemaAttribute> attributes = new ArrayList<SchemaAttribute>(schemaItem.getAttributes());
			for (SchemaAttribute attr: attributes) {
				if (attr.getFieldType() == FieldType.VECTOR2D_FIELD || attr.getFieldType() == FieldType.VECTOR3D_FIELD) {
					vectorFieldAttributeCount++;
				}
			}
		}
		// 4 possible:  divergence min, divergence max, convergence min, convergence max
		return vectorFieldAttributeCount * schema.getMaxTime() * 4;
	}
}
