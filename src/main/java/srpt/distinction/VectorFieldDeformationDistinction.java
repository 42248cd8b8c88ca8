/*
 * Splits graphs by whether any item of one type has a 2D or 3D vector field attribute whose
 * shearing or stretching deformation at one z-level ever reaches a threshold, from above or from
 * below. The random constructor picks the type, attribute, deformation kind and direction. It then
 * samples one field timestep from a training graph and takes that timestep's maximum or minimum
 * deformation as the threshold. splitData sends a graph to error if it has no items of the type or
 * all its items lack the attribute. A graph with a passing item goes to yes and the rest go to no,
 * with passing items saved per graph when saveMatches is set.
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
import stdata.attribute.FloatVectorFieldAttribute;
import stdata.attribute.FloatVectorFieldTimestep;
import stdata.attribute.ScalarAttribute;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

public class VectorFieldDeformationDistinction extends Distinction {

	/**
	 * The threshold the deformation values are compared against; the random constructor takes it
	 * from one sampled timestep.
	 */
	ScalarAttribute splitValue;
	boolean isShearing; // true means a shearing deformation value distinction
	/**
	 * The slice of the field that is tested; it is fixed at 0 for 2D fields.
	 */
	int zLevel;
	boolean is2D;
	boolean isMaximum; // true means 'greater or equal'
	
	/**
	 * A null attribute name marks the distinction invalid, so splitData sends every graph to
	 * error.
	 */
	public VectorFieldDeformationDistinction(boolean isObject, String attributeName, String type, ScalarAttribute splitValue,
			boolean isShearing, int zLevel, boolean is2d, boolean isMaximum) {
		this.isObject = isObject;
		this.attributeName = attributeName;
		this.type = type;
		this.splitValue = splitValue;
		this.isShearing = isShearing;
		this.zLevel = zLevel;
		is2D = is2d;
		this.isMaximum = isMaximum;
		if (attributeName == null) {
			setValid(false);
		}
		distinctionType = DistinctionType.VectorFieldDeformation;
	}
	
	public VectorFieldDeformationDistinction(SchemaGraph schema, Random random, Data trainingData) {
		distinctionType = DistinctionType.VectorFieldDeformation;
		isObject = random.nextBoolean(); // true means we are looking at objects, false means relations
		is2D = random.nextBoolean();
		int numTries = 0;
		int maxNumTries = 5;
		SchemaAttribute attr = null;
		// Makes up to five draws of type and attribute. The loop stops early only on an attribute
		// that is not ignored, and only a null attribute left after the draws makes the
		// distinction invalid.
		while (numTries < maxNumTries) {
			type = schema.getRandomItem(isObject, random);
	        if (is2D) {
	        	attr = schema.getRandomAttribute(isObject, type, random, FieldType.VECTOR2D_FIELD);
	        }
	        else {
	        	attr = schema.getRandomAttribute(isObject, type, random, FieldType.VECTOR3D_FIELD);
	        }
			if (attr != null && !attr.getIgnore()) {
				break;
			}
			numTries++;
		}
		if (attr == null) {
			setValid(false);
			return;
		}
		attributeName = attr.getName();
		isShearing = random.nextBoolean();
		// trainingData must hold at least one graph, because nextInt rejects a bound of zero.
		ArrayList<STGraphInterface> graphs = trainingData.getGraphs();
		STGraphInterface graph = graphs.get(random.nextInt(graphs.size()));
		ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
		STAttribute attribute = null;
		numTries = 0;
		// Redraws a graph up to five more times until one has items of the chosen type; an item is
		// then picked from it at random.
		while (items == null && numTries < maxNumTries) {
			graph = graphs.get(random.nextInt(graphs.size()));
			items = graph.getItemsByType(isObject, type);
			numTries++;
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
		
		// pull up a random field timestep from this data for this attribute to get range of splitValues
		FieldAttribute attrValue = (FieldAttribute)attribute.getValue();
		// The attribute value must be a FieldAttribute whose timesteps are
		// FloatVectorFieldTimestep, or the casts throw ClassCastException. The timestep index is
		// drawn below getLength.
		FloatVectorFieldTimestep timeStep = (FloatVectorFieldTimestep)attrValue.getTimestep(random.nextInt(attrValue.getLength()));
		if (is2D) {
			zLevel = 0;
		} else {
			zLevel = timeStep.getRandomZLevel(random);
		}
		
		// which side of the split we'll keep - T: all values greater than the split value
		isMaximum = random.nextBoolean();
		
		// With isMaximum the threshold is that timestep's largest deformation at the level and the
		// test is >=. Otherwise it is the smallest deformation and the test is <=.
		if (isShearing) {
			if (isMaximum) {
				splitValue = timeStep.getMaximumShearingDeformation(zLevel);
			} else {
				splitValue = timeStep.getMinimumShearingDeformation(zLevel);
			}
		} else {
			if (isMaximum) {
				splitValue = timeStep.getMaximumStretchingDeformation(zLevel);
			} else {
				splitValue = timeStep.getMinimumStretchingDeformation(zLevel);
			}
		}
	}

	@Override
	public ArrayList<Data> splitData(Data data) {
		ArrayList<Data> splitData = new ArrayList<Data>(3);
		Data yesData = new Data();
		Data noData = new Data();
		Data errData = new Data();
		// An invalid distinction sends every graph to error and leaves yes and no empty.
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
			matchingItems = new HashMap<STGraphInterface,ArrayList<? extends STItem>>();
		}
		for (STGraphInterface graph : data.getGraphs()) {
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
			if (items == null) {
				errData.addGraphNoChecks(graph);
			} else {
				boolean hasValue = false;
				boolean foundAttribute = false;
				ArrayList<STItem> matchesForGraph = new ArrayList<STItem>(); // may end up being empty
				for (STItem item : items) {
					// Without saveMatches, the first passing item settles the graph. With it,
					// every item is checked so that matchesForGraph holds all of them.
					if (hasValue && !saveMatches) { 						
						break; // we already have an answer for this graph
					}
					STAttribute stattr = item.getAttributeByName(attributeName);
					if (stattr != null) {
						// Records that at least one item carries the attribute, which is what
						// separates the no branch from the error branch below.
						foundAttribute = true;
						// The value must be a FloatVectorFieldAttribute, or the cast throws
						// ClassCastException.
						FloatVectorFieldAttribute sattr = (FloatVectorFieldAttribute)stattr.getValue();
						if (isShearing) {
							if (isMaximum) {
								// case: true positive
								if (sattr.isShearingDeformationEverGreaterThanOrEqualTo(splitValue, zLevel)) {
									matchesForGraph.add(item);
									hasValue = true;
								}
							} else {
								// case: true positive
								if (sattr.isShearingDeformationEverLessThanOrEqualTo(splitValue, zLevel)) {
									matchesForGraph.add(item);
									hasValue = true;
								}
							}
						} else {
							if (isMaximum) {
								// case: true positive
								if (sattr.isStretchingDeformationEverGreaterThanOrEqualTo(splitValue, zLevel)) {
									matchesForGraph.add(item);
									hasValue = true;
								}
							} else {
								// case: true positive
								if (sattr.isStretchingDeformationEverLessThanOrEqualTo(splitValue, zLevel)) {
									matchesForGraph.add(item);
									hasValue = true;
								}
							}
						}
					} // no else here - we've already accounted for a value not being found if we've made it through all the items and didn't find one
				}
				if (hasValue) {
					yesData.addGraphNoChecks(graph);
					if (saveMatches) {
						matchingItems.put(graph, matchesForGraph);
					}
				} else {
					// Items of the type exist but none has the attribute, so the graph counts as
					// an error rather than a no.
					if (!foundAttribute) {
						errData.addGraphNoChecks(graph);
					} else if (!hasValue) {
						// false negative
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
	 * Builds a readable question from the type, dimension, attribute, deformation kind, direction,
	 * threshold and z-level.
	 */
	@Override
	public String toString() {
		String str = "Is there a ";
		if (isObject) {
			str += "object ";
		} else {
			str += "relation ";
		}
		str += "of type " + type + " with a ";
		if (is2D) {
			str += "2D ";
		} else {
			str += "3D ";
		}
		str += " VectorFieldAttribute " + attributeName;
		if (isShearing) {
			str += " that ever has a shearing deformation value ";
		} else {
			str += " that ever has a stretching deformation value ";
		}
		if (isMaximum) {
			str += ">= ";
		} else {
			str += "<= ";
		}
		str += splitValue + " at z-level " + zLevel;
		return str;
	}
	
	@SuppressWarnings("rawtypes")
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		// VF attributes: 8 for each attribute and time step
		int vectorFieldAttributeCount = 0;
		// Counts vector field attributes of either dimension across every schema item. For
		// example, 2 such attributes and a max time of 10 give 2*10*8 = 160.
		for (SchemaItem schemaItem : schema.getAllItems()) {
			ArrayList<SchemaAttribute> attributes = new ArrayList<SchemaAttribute>(schemaItem.getAttributes());
			for (SchemaAttribute attr : attributes) {
				if (attr.getFieldType() == FieldType.VECTOR2D_FIELD || attr.getFieldType() == FieldType.VECTOR3D_FIELD) {
					vectorFieldAttributeCount++;
				}
			}
		}
		return vectorFieldAttributeCount * schema.getMaxTime() * 8;
	}
}
