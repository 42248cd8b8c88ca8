package stdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import stdata.attribute.FieldAttribute;
import stdata.attribute.FieldTimestep;
import stdata.attribute.FloatArrayAttribute;
import stdata.attribute.FloatScalarFieldAttribute;
import stdata.attribute.FloatVectorFieldAttribute;
import stdata.attribute.RelationshipDistribution;
import stdata.attribute.RelationshipDistributionKey;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaException;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;
import stdata.schema.SchemaObject;

/**
 * Represents a Spatio-temporal Graph. A graph is simply a set of objects and relations.
 * 
 */
public class STGraph implements Serializable, STGraphInterface{
	
	/**
	 * Changing this value makes previously serialized graphs unreadable.
	 */
	private static final long serialVersionUID = 4264715945632212151L;
	private String id;
	private String label;
	private HashMap<String, STObject> objectsByID;
	int startTime;
	int endTime;
	private boolean precomputed;
	private HashMap<String, ArrayList<STObject>> objectsByType;
	private HashMap<String, ArrayList<STRelation>> relationsByType;
	private SchemaGraph schema;
	private HashMap<RelationshipDistributionKey, RelationshipDistribution> relationshipDistributionMap;
	/**
	 * Threshold for both KS statistics in doRelationshipDistributionsMatch. It is static and
	 * mutable, so a change affects every graph.
	 */
	public static double RELATIONSHIP_DISTRIBUTION_P = 0.025;
	
	/**
	 * Creates a new graph. Start and end times are only placeholders -- analyze
	 * start/end times of included objects to determine actual lifetime.
	 * 
	 * @param g_id
	 *            The ID of this graph.
	 * @param label
	 *            The label for this graph.
	 * @param graphStartTime
	 *            The start time of this graph (this is just an indicative
	 *            value; individual objects and relations may have different
	 *            durations)
	 * @param graphEndTime
	 *            The end time of this graph (this is just an indicative value;
	 *            individual objects and relations may have different durations)
	 * @param schema
	 *            The schema for this graph, unless it is a special sub-graph of another graph, in which case 
	 *            the sub-graph should have a null schema.
	 * @throws GraphValidationException
	 */
	public STGraph(String g_id, String label, int graphStartTime, int graphEndTime, SchemaGraph schema) throws GraphValidationException {
		
		this.id = g_id;
		this.label = label;
		objectsByID = new HashMap<String, STObject>();
		objectsByType = new HashMap<String, ArrayList<STObject>>();
		relationsByType = new HashMap<String, ArrayList<STRelation>>();
		startTime = graphStartTime;
		endTime = graphEndTime;
		this.schema = schema;
		// The max-time check applies only when a schema is given, so sub-graphs built with a null
		// schema skip it. Equal start and end times are accepted.
		if (schema != null && (startTime > schema.getMaxTime() || endTime > schema.getMaxTime())) {
			throw new GraphValidationException("Start time (" + startTime + ") or end time (" + endTime + ") larger than schema's max time ("
				+ schema.getMaxTime() + ")");
		}
		if (startTime > endTime) {
			throw new GraphValidationException("Start time (" + startTime + ") larger than" + " end time (" + endTime + ")");
		}
		
	this.precomputed = false;
	
	}
	
	/**
	 * Creates a copy of the input graph with a new ID. Copies all of the objects, relations and their atributes
	 * from the input graph to the new graph. The new graph will share objects and relations in memory.
	 * 
	 * @param graph
	 * 		The {@link STGraph} to clone
	 * @param newID
	 * 		The ID of the new graph
	 */
	public STGraph(STGraphInterface graph, String newID) {
		label = graph.getLabel();
		id = newID;
		// The maps and per-type lists are new, but objects, relations, schema and the relationship
		// distributions are shared with the source, so adding an item to one graph leaves the other
		// unchanged.
		objectsByID = new HashMap<String, STObject>(graph.getObjectsByID());
		objectsByType = new HashMap<String, ArrayList<STObject>>();
		for (String type : graph.getObjectsByType().keySet()) {
			objectsByType.put(type, new ArrayList<STObject>(graph.getObjectsByType().get(type)));
		}
		relationsByType = new HashMap<String, ArrayList<STRelation>>();
		for (String type : graph.getRelationsByType().keySet()) {
			relationsByType.put(type, new ArrayList<STRelation>(graph.getRelationsByType().get(type)));
		}
		schema = graph.getSchema();
		startTime = graph.getStart();
		endTime = graph.getEnd();
		precomputed = graph.areAttributesPrecomputed();
		relationshipDistributionMap = ((STGraph) graph).relationshipDistributionMap;
	}

	/**
	 * Returns a deep copy of this STGraph. Copies all objects and relations so they are not shared with the 
	 * original STGraph.
	 * @return
	 * 		A deep-copy of the {@link STGraph}
	 * @throws DuplicateItemException 
	 * 		Throws a {@link DuplicateItemException} if objects with duplicate IDs exist in the graph
	 */
	public STGraph deepCopy() throws DuplicateItemException{
		try {
			// The new graph keeps this graph's ID, so it is equal to this graph under equals and
			// hashCode. Requires a non-null schema, since the types to copy are taken from it.
			STGraph newGraph = new STGraph(id, label, startTime, endTime, schema);
			for (String objectType : schema.getObjectTypes()) {
				ArrayList<STObject> objects = getObjectsByType(objectType);
				if (objects != null) {
					for (STObject object : objects) {
						STObject newObject = object.deepCopy();
						newGraph.addObject(newObject);
					}
				}
			}
			// Relations are copied after all objects because addRelation rejects a relation whose
			// source or target is not yet in the graph.
			for (String relationType : schema.getRelationTypes()) {
				ArrayList<STRelation> relations = getRelationsByType(relationType);
				if (relations != null) {
					for (STRelation relation : relations) {
						STRelation newRelation = relation.deepCopy();
						newGraph.addRelation(newRelation);
					}
				}
			}
			// The precomputed flag and relationshipDistributionMap are copied. The map's keys name
			// items by type, ID and timestep, so the copied timesteps get that information too.
			newGraph.precomputed = this.precomputed;
			newGraph.pushTimestepInformationDown();
			newGraph.relationshipDistributionMap = this.relationshipDistributionMap;
			return newGraph;
		} catch (GraphValidationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#addObject(stdata.STObject)
	 */
	@Override
	public void addObject(STObject object) throws DuplicateItemException, GraphValidationException{
		if (objectsByID.containsKey(object.getID())) {
			throw new DuplicateItemException();
		}
		String type = object.getType();
		if (schema != null && schema.getObject(type) == null) {
			throw new GraphValidationException("Unknown object type! " + type);
		}
		// Only the end time is checked against the graph, so an object may start before the
		// graph's start time.
		if (object.getEnd() > endTime) {
			throw new GraphValidationException("Object end time (" + object.getEnd() + ") after graph end time (" + endTime + ")");
		}
		if (! objectsByType.containsKey(type)) {
			objectsByType.put(type, new ArrayList<STObject>());
		}
		// Added to the ID map only after every check has passed.
		objectsByID.put(object.getID(), object);
		objectsByType.get(type).add(object);

	}
	
	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#addRelation(stdata.STRelation)
	 */
	@Override
	public void addRelation(STRelation rel) throws GraphValidationException{
		String type = rel.getType();
		if (schema != null && schema.getRelation(type) == null) {
			throw new GraphValidationException("Unknown relation type! " + type);
		} 
		if (rel.getEnd() > endTime) {
			throw new GraphValidationException("Relation end time (" + rel.getEnd() 
				+ ") after graph end time (" + endTime + ")");
		}
		String sourceID = rel.getSource();
		String targetID = rel.getTarget();
		// A relation must lie within the lifetimes of both its source and target. Both must
		// already be in the graph, so objects have to be added before their relations. Unlike
		// objects, relations are not checked for duplicates.
		if (objectsByID.containsKey(sourceID)) {
			STObject source = objectsByID.get(sourceID);
			if (rel.getStart() < source.getStart()) {
				throw new GraphValidationException("Relation start time (" + rel.getStart() 
					+ ") before source start time (" + source.getStart() + ")");
			}
			if (rel.getEnd() > source.getEnd()) {
				throw new GraphValidationException("Relation end time (" + rel.getEnd() 
					+ ") after source end time (" + source.getEnd() + ")");
			}
			if (objectsByID.containsKey(targetID)) {
				STObject target = objectsByID.get(targetID);
				if (rel.getStart() < target.getStart()) {
					throw new GraphValidationException("Relation start time (" + rel.getStart() 
						+ ") before target start time (" + target.getStart() + ")");
				}
				if (rel.getEnd() > target.getEnd()) {
					throw new GraphValidationException("Relation end time (" + rel.getEnd() 
						+ ") after target end time (" + target.getEnd() + ")");
				}
			} else {
				throw new GraphValidationException("Relation target object not in graph!");
			}
		} else {
			throw new GraphValidationException("Relation source object not in graph!");
		}
		if (! relationsByType.containsKey(type)) {
			relationsByType.put(type, new ArrayList<STRelation>());
		}
		relationsByType.get(type).add(rel);
	}

	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#getObjectByID(java.lang.String)
	 */
	@Override
	public STObject getObjectByID(String id) {
		return objectsByID.get(id);
	}

	public ArrayList<STObject> getObjects() {
		// Builds a new list on each call, in HashMap iteration order, which is unspecified.
		ArrayList<STObject> objs = new ArrayList<STObject>();
		for (String key : objectsByID.keySet()) {
			STObject obj = objectsByID.get(key);
			objs.add(obj);
		}
		return objs;
	}
	
	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#getID()
	 */
	@Override
	public String getID() {
		return id;
	}
	
	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#getLabel()
	 */
	@Override
	public String getLabel() {
		return label;
	}
	
	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#getStart()
	 */
	@Override
	public int getStart() {
		return startTime;
	}
	
	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#getEnd()
	 */
	@Override
	public int getEnd() {
		return endTime;
	}
	
	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#getSchema()
	 */
	@Override
	public SchemaGraph getSchema() {
		return schema;
	}
	
	/**
	 * Null until precomputeFieldRelationshipDistributions has run.
	 */
	public HashMap<RelationshipDistributionKey, RelationshipDistribution> getRelationshipDistributionMap() {
		return relationshipDistributionMap;
	}
	
	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#getObjectsByType(java.lang.String)
	 */
	@Override
	public ArrayList<STObject> getObjectsByType(String type) {
		// Returns the live list, so changes made by callers alter the graph. Returns null, not an
		// empty list, for a type with no items.
		if (objectsByType.containsKey(type)) {
			return objectsByType.get(type);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#getRelationsByType(java.lang.String)
	 */
	@Override
	public ArrayList<STRelation> getRelationsByType(String type) {
		// Same as getObjectsByType: returns the live list, or null for a type with no relations.
		if (relationsByType.containsKey(type)) {
			return relationsByType.get(type);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#getItemsByType(boolean, java.lang.String)
	 */
	@Override
	public ArrayList<? extends STItem> getItemsByType(boolean isObject, String type) {
		if (isObject) {
			return getObjectsByType(type);
		} else {
			return getRelationsByType(type);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash use only the ID, so graphs with the same ID are equal whatever their
		// contents.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		STGraph other = (STGraph) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see stdata.STGraphInterface#areAttributesPrecomputed()
	 */
	@Override
	public boolean areAttributesPrecomputed() {
		return precomputed;
	}
	
	/**
	 * Precompute field attributes for all objects in this graph and
	 * add to graph.
	 */
	@Override
	public void precomputeAttributes() {
		
		// For all field attributes in all objects and relations, extract
		// the right information and add time-series information.
		// First do some of the more complex functions that involve multiple time-steps
		precomputeFieldRelationshipDistributions();
		for (SchemaItem schemaItem : schema.getAllItems()) {
			@SuppressWarnings("unchecked")
			ArrayList<SchemaAttribute> attributes = new ArrayList<SchemaAttribute>(schemaItem.getAttributes());
			for (SchemaAttribute attr : attributes) {
				// Null when the graph holds no item of this type, so every branch below checks for
				// it.
				ArrayList<? extends STItem> items = getItemsByType(schemaItem.isObject(), schemaItem.getType());
				// calculate dynamic ranges for float arrays
				if (attr.getFieldType() == FieldType.ARRAY && attr.getDataType() == DataType.FLOAT
					&& items != null) {
					for (STItem item : items) {
						@SuppressWarnings("unchecked")
						STAttribute<FloatArrayAttribute> thisAttr = item.getAttributeByName(attr.getName());
						if (thisAttr != null) {
							FloatArrayAttribute floatAttr = thisAttr.getValue();
							floatAttr.initializeStatistics();
						}
					}
				}
				// calculate time series of shape at start time
				if (SchemaGraph.isFieldedAttribute(attr)) {
					if (items != null) {
						for (STItem item : items) {
							@SuppressWarnings("unchecked")
							STAttribute<FieldAttribute> thisAttr = item.getAttributeByName(attr.getName());
							if (thisAttr != null) {
								FieldAttribute fieldAttr = thisAttr.getValue();
								String dynamicName = attr.getName() 
									+ "_2dshape_to_timeseries_start_time";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> shapeValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute timeseries = fieldAttr.createShapeArray(0);
								shapeValues.setValue(timeseries);
								try {
									item.addAttribute(shapeValues);
								} catch (GraphValidationException e) {
									System.err.println("Error adding dynamically calculated shape. Continuing without it.");
									e.printStackTrace();
								}
							}
						}
					}
				}
				// calculate gradients for scalar fields
				if (attr.getFieldType() == FieldType.SCALAR_FIELD) {
					if (items != null) {
						for (STItem item : items) {
							@SuppressWarnings("unchecked")
							STAttribute<FloatScalarFieldAttribute> thisAttr = item.getAttributeByName(attr.getName());
							if (thisAttr != null) {
								FloatScalarFieldAttribute floatField = thisAttr.getValue();
								floatField.calculateAllGradients();
								String dynamicName = attr.getName() 
									+ "_dynamic_max_gradient";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMaxGradient = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute maxArray = floatField.createMaxGradientArray();
								dynamicMaxGradient.setValue(maxArray);
								dynamicName = attr.getName()
									+ "_dynamic_min_gradient";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMinGradient = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute minArray = floatField.createMinGradientArray();
								dynamicMinGradient.setValue(minArray);
								dynamicName = attr.getName() 
									+ "_dynamic_max_statistics";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMaxStats = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute farray = floatField.createMaxArray();
								dynamicMaxStats.setValue(farray);
								dynamicName = attr.getName()
									+ "_dynamic_min_statistics";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMinStats = addDynamicAttribute(dynamicName, schemaItem);
								farray = floatField.createMinArray();
								dynamicMinStats.setValue(farray);
								dynamicName = attr.getName()
									+ "_dynamic_average_statistics";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicAverageStats = addDynamicAttribute(dynamicName, schemaItem);
								farray = floatField.createAverageArray();
								dynamicAverageStats.setValue(farray);
								dynamicName = attr.getName()
									+ "_dynamic_standard_deviation_statistics";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicStdStats = addDynamicAttribute(dynamicName, schemaItem);
								farray = floatField.createStdArray();
								dynamicStdStats.setValue(farray);
								dynamicName = attr.getName()
									+ "_dynamic_area_statistics";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicAreaStats = addDynamicAttribute(dynamicName, schemaItem);
								farray = floatField.createAreaArray();
								dynamicAreaStats.setValue(farray);
								dynamicName = attr.getName()
									+ "_dynamic_volume_statistics";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicVolumeStats = addDynamicAttribute(dynamicName, schemaItem);
								farray = floatField.createVolumeArray();
								dynamicVolumeStats.setValue(farray);
								// One failing add skips the remaining adds in this block for this
								// item only. The error is logged and the loop moves on to the next
								// item.
								try {
									item.addAttribute(dynamicMaxGradient);
									item.addAttribute(dynamicMinGradient);
									item.addAttribute(dynamicMinStats);
									item.addAttribute(dynamicMaxStats);
									item.addAttribute(dynamicAverageStats);
									item.addAttribute(dynamicStdStats);
									item.addAttribute(dynamicAreaStats);
									item.addAttribute(dynamicVolumeStats);
								} catch (GraphValidationException e) {
									System.err.println("Error adding dynamically calculated gradient array. Continuing without it.");
									e.printStackTrace();
								}
							}
						}
					}
				}
				// calculate divergence for vector fields
				if (attr.getFieldType() == FieldType.VECTOR2D_FIELD 
					|| attr.getFieldType() == FieldType.VECTOR3D_FIELD) {
					if (items != null) {
						for (STItem item : items) {
							@SuppressWarnings("unchecked")
							STAttribute<FloatVectorFieldAttribute> thisAttr = item.getAttributeByName(attr.getName());
							if (thisAttr != null) {
								FloatVectorFieldAttribute floatField = thisAttr.getValue();
								floatField.calculateAllDivergence();
								String dynamicName = attr.getName() 
									+ "_dynamic_max_divergence_zlevel0";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMaxDivergenceValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute maxDivergenceArray = floatField.createMaxDivergenceArray(0);
								dynamicMaxDivergenceValues.setValue(maxDivergenceArray);
								dynamicName = attr.getName()
									+ "_dynamic_min_convergence_zlevel0";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMinConvergenceValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute minConvergenceArray = floatField.createMinConvergenceArray(0);
								dynamicMinConvergenceValues.setValue(minConvergenceArray);
								dynamicName = attr.getName() 
									+ "_dynamic_max_divergence_overall";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicOverallMaxDivergenceValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute maxOverallDivergenceArray = floatField.createOverallMaxDivergenceArray();
								dynamicOverallMaxDivergenceValues.setValue(maxOverallDivergenceArray);
								dynamicName = attr.getName()
									+ "_dynamic_min_convergence_overall";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicOverallMinConvergenceValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute minOverallConvergenceArray = floatField.createOverallMinConvergenceArray();
								dynamicOverallMinConvergenceValues.setValue(minOverallConvergenceArray);
								floatField.calculateAllDeformation();
								dynamicName = attr.getName() 
									+ "_dynamic_max_stretching_deformation_zlevel0";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMaxStretchingValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute maxStretchingArray = floatField.createMaxStretchingArray(0);
								dynamicMaxStretchingValues.setValue(maxStretchingArray);
								dynamicName = attr.getName() 
									+ "_dynamic_min_stretching_deformation_zlevel0";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMinStretchingValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute minStretchingArray = floatField.createMinStretchingArray(0);
								dynamicMinStretchingValues.setValue(minStretchingArray);
								dynamicName = attr.getName() 
									+ "_dynamic_max_stretching_deformation_overall";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicOverallMaxStretchingValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute maxOverallStretchingArray = floatField.createOverallMaxStretchingArray();
								dynamicOverallMaxStretchingValues.setValue(maxOverallStretchingArray);
								dynamicName = attr.getName() 
									+ "_dynamic_min_stretching_deformation_overall";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicOverallMinStretchingValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute minOverallStretchingArray = floatField.createOverallMinStretchingArray();
								dynamicOverallMinStretchingValues.setValue(minOverallStretchingArray);
								dynamicName = attr.getName() 
									+ "_dynamic_max_shearing_deformation_zlevel0";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMaxShearingValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute maxShearingArray = floatField.createMaxShearingArray(0);
								dynamicMaxShearingValues.setValue(maxShearingArray);
								dynamicName = attr.getName() 
									+ "_dynamic_min_shearing_deformation_zlevel0";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicMinShearingValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute minShearingArray = floatField.createMinShearingArray(0);
								dynamicMinShearingValues.setValue(minShearingArray);
								dynamicName = attr.getName() 
									+ "_dynamic_max_shearing_deformation_overall";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicOverallMaxShearingValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute maxOverallShearingArray = floatField.createOverallMaxShearingArray();
								dynamicOverallMaxShearingValues.setValue(maxOverallShearingArray);
								dynamicName = attr.getName() 
									+ "_dynamic_min_shearing_deformation_overall";
								@SuppressWarnings("unchecked")
								STAttribute<FloatArrayAttribute> dynamicOverallMinShearingValues = addDynamicAttribute(dynamicName, schemaItem);
								FloatArrayAttribute minOverallShearingArray = floatField.createOverallMinShearingArray();
								dynamicOverallMinShearingValues.setValue(minOverallShearingArray);
								try {
									item.addAttribute(dynamicMaxDivergenceValues);
									item.addAttribute(dynamicMinConvergenceValues);
									item.addAttribute(dynamicMaxStretchingValues);
									item.addAttribute(dynamicMinStretchingValues);
									item.addAttribute(dynamicMaxShearingValues);
									item.addAttribute(dynamicMinShearingValues);
									item.addAttribute(dynamicOverallMaxDivergenceValues);
									item.addAttribute(dynamicOverallMinConvergenceValues);
									item.addAttribute(dynamicOverallMaxStretchingValues);
									item.addAttribute(dynamicOverallMinStretchingValues);
									item.addAttribute(dynamicOverallMaxShearingValues);
									item.addAttribute(dynamicOverallMinShearingValues);
								} catch (GraphValidationException e) {
									System.err.println("Error adding dynamically calculated convergence/deformation array. Continuing without it.");
									e.printStackTrace();
								}
								// Horizontal vorticity is computed only for 3D vector fields.
								if (attr.getFieldType() == FieldType.VECTOR3D_FIELD) {
									floatField.calculateAllHorizontalVorticity();
									dynamicName = attr.getName() 
										+ "_dynamic_max_horizontal_vorticity_zlevel1";
									@SuppressWarnings("unchecked")
									STAttribute<FloatArrayAttribute> dynamicMaxVorticityValues = addDynamicAttribute(dynamicName, schemaItem);
									FloatArrayAttribute maxVorticityArray = floatField.createMaxVorticityArray(1);
									dynamicMaxVorticityValues.setValue(maxVorticityArray);
									dynamicName = attr.getName()
										+ "_dynamic_min_horizontal_vorticity_zlevel1";
									@SuppressWarnings("unchecked")
									STAttribute<FloatArrayAttribute> dynamicMinVorticityValues = addDynamicAttribute(dynamicName, schemaItem);
									FloatArrayAttribute minVorticityArray = floatField.createMinVorticityArray(1);
									dynamicMinVorticityValues.setValue(minVorticityArray);
									try {
										item.addAttribute(dynamicMaxVorticityValues);
										item.addAttribute(dynamicMinVorticityValues);
									} catch (GraphValidationException e) {
										System.err.println("Error adding dynamically calculated vorticity array. Continuing without it.");
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
		// Set even when some dynamic attributes could not be attached, since those failures are
		// only logged.
		precomputed = true;
	}
	
	/**
	 * For all pairs of objects in relation to one another that have 2D shapes, precompute
	 * the relationship distributions of their time series and store in their relationshipDistributionMap.
	 * Takes O(n^4) time but loops over a manageable number of time-steps per loop (only time-steps in common)
	 */
	public void precomputeFieldRelationshipDistributions() {
		int numCalls = 0; // number of newly computed distributions, reported below
		// The map is rebuilt from scratch on every call, so distributions from earlier calls are
		// discarded.
		relationshipDistributionMap = new HashMap<RelationshipDistributionKey, RelationshipDistribution>();
		// Only types from schema.getObjects() are scanned.
		ArrayList<SchemaObject> schemaObjects = schema.getObjects();
		for (int objectIndex = 0; objectIndex < schemaObjects.size(); objectIndex++) { // loop 1: all object types
			SchemaObject schemaObject1 = schemaObjects.get(objectIndex);
			ArrayList<? extends STItem> objects1 = getItemsByType(schemaObject1.isObject(), schemaObject1.getType());
			if (objects1 != null) {
				// Starting at objectIndex visits each unordered pair of types once. For two
				// different types, only pairs where item1 comes from the earlier type in the
				// schema list are stored. Within one type, both orders (a,b) and (b,a) are
				// visited.
				for (int itemIndex2 = objectIndex; itemIndex2 < schemaObjects.size(); itemIndex2++) { //loop 2: all other object types
					SchemaItem schemaObject2 = schemaObjects.get(itemIndex2);
					ArrayList<? extends STItem> objects2 = getItemsByType(schemaObject2.isObject(), schemaObject2.getType());
					if (objects2 != null) {
						for (STItem item1 : objects1) { // loop 3: all instances of object1 type
							for (STItem item2 : objects2) { // loop 4: all instances of object2 type
								if (item1.equals(item2)) {
									continue; // don't compare relationship distributions between the same object
								}
								FieldAttribute fieldAttr1 = item1.getCanonicalShape();
								FieldAttribute fieldAttr2 = item2.getCanonicalShape();
								if (fieldAttr1 != null && fieldAttr2 != null) {
									// The shared span converts absolute time into offsets into
									// each field. For example, if item1 lives 5..10 and item2
									// lives 7..12, t runs 7..10. The offsets passed to getTimestep
									// are then 2..5 for item1 and 0..3 for item2. Without overlap
									// the loop body never runs.
									for (int t = Math.max(item1.getStart(), item2.getStart()); 
										t <= Math.min(item1.getEnd(), item2.getEnd()); // t runs over the time-steps both objects share
										t++) {
										FieldTimestep time1 = fieldAttr1.getTimestep(t - item1.getStart());
										FieldTimestep time2 = fieldAttr2.getTimestep(t - item2.getStart());
										RelationshipDistributionKey key = new RelationshipDistributionKey(time1, time2);
										// An existing distribution is kept, and numCalls counts
										// only newly built ones.
										if (! relationshipDistributionMap.containsKey(key)) {
											RelationshipDistribution dist = new RelationshipDistribution(time1, time2);
											relationshipDistributionMap.put(key, dist);
											numCalls++;
										}
									} // end loop 5: all timesteps in common
								} // end this pair of objects has shapes at all
							} // end loop 4: all instances of object2 type
						} // end loop 3: all instances of object1 type
					} // object2 type has objects 
				} // end loop 2: all other object types
			} // object1 type has objects
		} // end loop 1: all object types
		System.out.println("num calls within precomputeFieldRelationships was " + numCalls 
			+ " numObjects " + objectsByID.values().size() + " start/end " + startTime + "/" + endTime);
	}
	
	/**
	 * Adds a dynamic attribute with the parameters provided to the object 
	 * schema in preparation for populating field comparison statistics calculated dynamically.
	 * @param attributeName
	 * 		Name of STAttribute
	 * @param item
	 * 		SchemaItem to which attribute should be added. If no attribute with the same name exists
	 * 		yet, one is stored in the schema so it is only created once.
	 * @return
	 * 		A new float-array {@link STAttribute} with the given name
	 */
	private STAttribute addDynamicAttribute(String attributeName, SchemaItem item) {
		// Each name is registered on the schema item at most once, so repeated calls for many
		// items share one schema attribute. The item's lock keeps loader threads from both adding it.
		synchronized (item) {
			SchemaAttribute dynamicAttr = item.getAttributeByName(attributeName);
			if (dynamicAttr == null) {
				try {
					dynamicAttr = new SchemaAttribute(attributeName, "float-array", false);
				} catch (SchemaException e) {
					e.printStackTrace();
					System.err.println("This should never be caught because we are hand-creating the attribute!");
				}
				item.addAttribute(dynamicAttr);
			}
		}
		// Returned as a raw STAttribute, which is why callers assigning it to
		// STAttribute<FloatArrayAttribute> suppress unchecked warnings. Its float array type
		// matches the "float-array" schema declaration above.
		return new STAttribute(attributeName, DataType.FLOAT, FieldType.ARRAY);
	}
	
	/**
	 * Returns a string description of the graph
	 * 
	 * @return
	 * 		The String description
	 */
	@Override
	public String toString() {
		return "Graph id " + id + " has label " + label;
	}
	
	@Override
	public HashMap<String, STObject> getObjectsByID() {
		return objectsByID;
	}
	
	@Override
	public HashMap<String, ArrayList<STObject>> getObjectsByType() {
		return objectsByType;
	}
	
	@Override
	public HashMap<String, ArrayList<STRelation>> getRelationsByType() {
		return relationsByType;
	}
	
	/**
	 * Ensure all timesteps which are shared between subfields (ex: erd and combined erd)
	 * have the same timestep information (ex: same polygon). 
	 */
	@Override
	public void pushTimestepInformationDown() {
		// Requires a non-null schema. Each fielded attribute's timesteps receive the owning item's
		// type, ID, start time and attribute name.
		for (SchemaItem schemaItem : schema.getAllItems()) {
			@SuppressWarnings("unchecked")
			ArrayList<SchemaAttribute> attributes = new ArrayList<SchemaAttribute>(schemaItem.getAttributes());
			for (SchemaAttribute attr : attributes) {
				ArrayList<? extends STItem> items = getItemsByType(schemaItem.isObject(), schemaItem.getType());
				if (items != null && SchemaGraph.isFieldedAttribute(attr)) {
					for (STItem item : items) {
						@SuppressWarnings("unchecked")
						STAttribute<FieldAttribute> thisAttr = item.getAttributeByName(attr.getName());
						if (thisAttr != null) {
							FieldAttribute fieldAttr = thisAttr.getValue();
							fieldAttr.pushInformationToTimesteps(item.getType(), item.getID(),
								item.getStart(), attr.getName());
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean doRelationshipDistributionsMatch(STItem firstItem, FieldAttribute firstFieldAttribute,
			STItem secondItem, FieldAttribute secondFieldAttribute, RelationshipDistribution referenceDistribution,
			int minTimeSteps) {
		// Either field being shorter than minTimeSteps returns false before any lookup.
		if (firstFieldAttribute.getLength() < minTimeSteps) {
			return false;
		}
		if (secondFieldAttribute.getLength() < minTimeSteps) {
			return false;
		}
		// Counts timesteps whose distribution passes both KS checks. The count resets to zero only
		// when a shared timestep has no precomputed distribution. A timestep that fails the
		// distance or angle check leaves the count unchanged. For example, with minTimeSteps 3 and
		// results pass, fail, pass, pass, the method returns true on the fourth shared timestep.
		int numMatchingTimesteps = 0;
		for (int t = Math.max(firstItem.getStart(), secondItem.getStart()); 
			t <= Math.min(firstItem.getEnd(), secondItem.getEnd()); // t runs over the time-steps both items share
			t++) {
			FieldTimestep time1 = firstFieldAttribute.getTimestep(t - firstItem.getStart());
			FieldTimestep time2 = secondFieldAttribute.getTimestep(t - secondItem.getStart());
			// Looks up only distributions built by precomputeFieldRelationshipDistributions. The
			// map is null until that method has run, and nothing is computed here when a key is
			// missing.
			RelationshipDistribution dist = 
				relationshipDistributionMap.get(new RelationshipDistributionKey(time1, time2));
			if (dist == null) {
				numMatchingTimesteps = 0;
			} else {
				double distP = dist.getKSDistanceOnDistance(referenceDistribution);
				// A timestep passes when both the distance and the angle statistic are at or below
				// RELATIONSHIP_DISTRIBUTION_P. The angle statistic is computed only after the
				// distance check passes.
				if (distP <= RELATIONSHIP_DISTRIBUTION_P) {
					double angleP = dist.getKSDistanceOnAngle(referenceDistribution);
					if (angleP <= RELATIONSHIP_DISTRIBUTION_P) {
						numMatchingTimesteps++;
					}
				}
				if (numMatchingTimesteps >= minTimeSteps) {
					return true;
				}
			}
		}
		// Also reached when the items share no timestep, for example when one ends at 4 and the
		// other starts at 6.
		return false;
	}	
}
