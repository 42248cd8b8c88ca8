/*
 * Lets one attribute of a graph be changed without touching the original graph. The constructor
 * only records the wrapped graph and which attribute, on which object or relation type, to copy.
 * Nothing is copied until a type is first requested. At that point getObjectsByType or
 * getRelationsByType builds a list for the type and caches it, so later calls return the same
 * copies. The map-returning getters go through those per-type methods. The adders and several
 * other methods throw, and the remaining methods forward to the wrapped graph.
 */
package stdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import stdata.attribute.FieldAttribute;
import stdata.attribute.RelationshipDistribution;
import stdata.schema.SchemaGraph;

/** 
 * STGraphView is a read-only view on a single STGraphInterface that allows
 * efficient permuting of one attribute.
 * Instead of deep copying the entire graph, it makes shallow copies of the
 * objects or relationships of one type, where only the chosen attribute is
 * deep copied. Objects and relationships of other types are returned as they
 * are in the underlying graph.
 */
public class STGraphView implements STGraphInterface, Serializable {
    private static final long serialVersionUID = 6660695661275630392L;

    /**
     * Wrapped graph that supplies the items, the identity and the time range; the view never adds
     * items to it.
     */
    STGraphInterface graph;
    /**
     * Lists are cached under the exact type string, filled lazily and then reused, so changes made
     * to a copied attribute last between calls; types that differ only in case get separate
     * entries and separate copies.
     */
    private HashMap<String, ArrayList<STObject>> objectsByType;
    private HashMap<String, ArrayList<STRelation>> relationsByType;

    private String attributeNameToCopy;
    /**
     * True when itemTypeToCopy names an object type and false when it names a relation type; only
     * the matching one of the two by-type getters makes copies.
     */
    private boolean attributeToCopyIsObject;
    /**
     * Compared case-insensitively with the requested type, so "Person" and "person" both select
     * the copied type.
     */
    private String itemTypeToCopy;

    public STGraphView(STGraphInterface graph, String attributeToCopy,
            boolean attributeToCopyIsObject, String itemTypeToCopy) {
        // Only stores the arguments; no item is read or copied here, so the copying cost falls on
        // the first request for each type.
        this.graph = graph;
        objectsByType = new HashMap<String, ArrayList<STObject>>();
        relationsByType = new HashMap<String, ArrayList<STRelation>>();
        
        attributeNameToCopy = attributeToCopy;
        this.attributeToCopyIsObject = attributeToCopyIsObject;
        this.itemTypeToCopy = itemTypeToCopy;
    }

    @Override
    public void addObject(STObject object) throws DuplicateItemException,
            GraphValidationException {
        // Adding is refused, so the view only ever exposes items the wrapped graph already holds.
        throw new IllegalArgumentException("STGraphView is read only!");
    }

    @Override
    public void addRelation(STRelation relation)
            throws GraphValidationException {
        throw new IllegalArgumentException("STGraphView is read only!");
    }

    @Override
    public STObject getObjectByID(String id) {
        // Throws instead of looking up; callers must reach the view's items through the by-type
        // getters.
        throw new IllegalArgumentException(
                "method not implemented on STGraphView");
    }

    @Override
    public String getID() {
        return graph.getID();
    }

    @Override
    public String getLabel() {
        return graph.getLabel();
    }

    @Override
    public int getStart() {
        return graph.getStart();
    }

    @Override
    public int getEnd() {
        return graph.getEnd();
    }

    @Override
    public SchemaGraph getSchema() {
        throw new IllegalArgumentException(
                "method not implemented on STGraphView");
    }

    @Override
    public ArrayList<STObject> getObjectsByType(String type) {
        // The list is built only on the first request for this exact type string; every later call
        // returns the cached list.
        if (!objectsByType.containsKey(type)) {
            ArrayList<STObject> objects = graph.getObjectsByType(type);
            ArrayList<STObject> newObjects = new ArrayList<STObject>();
            // A null list from the graph leaves newObjects empty, so an unknown type is cached and
            // returned as an empty list rather than null.
            if (objects != null) {
                for (STObject object : objects) {
                    STObject newObject;
                    try {
                        // Objects are copied only when the view targets objects and this type
                        // matches; a view built with attributeToCopyIsObject false never copies
                        // objects, even when the type names match.
                        if (attributeToCopyIsObject && type.equalsIgnoreCase(itemTypeToCopy)) {
                            newObject = object.makeCopyForPermuting(attributeNameToCopy);
                        } else {
                            newObject = object;
                        }
                        newObjects.add(newObject);
                    } catch (GraphValidationException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            objectsByType.put(type, newObjects);
        }
        return objectsByType.get(type);
    }

    @Override
    public ArrayList<STRelation> getRelationsByType(String type) {
        if (!relationsByType.containsKey(type)) {
            ArrayList<STRelation> relations = graph.getRelationsByType(type);
            ArrayList<STRelation> newRelations = new ArrayList<STRelation>();
            if (relations != null) {
                for (STRelation relation : relations) {
                    STRelation newRelation;
                    try {
                        // Mirrors the object branch: relations are copied only when the view
                        // targets relations (attributeToCopyIsObject is false) and the type
                        // matches.
                        if (!attributeToCopyIsObject && type.equalsIgnoreCase(itemTypeToCopy)) {
                            newRelation = relation.makeCopyForPermuting(attributeNameToCopy);
                        } else {
                            newRelation = relation;
                        }
                        newRelations.add(newRelation);
                    } catch (GraphValidationException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            relationsByType.put(type, newRelations);
        }
        return relationsByType.get(type);
    }

    @Override
    public ArrayList<? extends STItem> getItemsByType(boolean isObject,
            String type) {
        // Dispatches to the caching getters, so the returned list is the same one that later calls
        // will see.
        if (isObject) {
            return this.getObjectsByType(type);
        } else {
            return this.getRelationsByType(type);
        }
    }

    @Override
    public boolean areAttributesPrecomputed() {
        throw new IllegalArgumentException(
                "method not implemented on STGraphView");
    }

    @Override
    public void precomputeAttributes() {
        throw new IllegalArgumentException(
                "method not implemented on STGraphView");
    }
    
    @Override
    public int hashCode() {
        // Hash and equality follow only the wrapped graph, so two views over equal graphs are
        // equal whatever attribute they copy.
        return graph.hashCode();
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof STGraphView) {
            STGraphView other = (STGraphView) obj;
            return graph.equals(other.graph);
        } else if (obj instanceof STGraph) {
            // A plain STGraph counts as equal when the wrapped graph equals it.
            return graph.equals(obj);
        }
        
        return false;
    }

    @Override
    public HashMap<String, STObject> getObjectsByID() {
        // Returns the wrapped graph's map, so the items found here are the originals, not the
        // copies made by the by-type getters.
        return graph.getObjectsByID();
    }

    @Override
    public HashMap<String, ArrayList<STObject>> getObjectsByType() {
        HashMap<String, ArrayList<STObject>> newObjectsByType = new HashMap<String, ArrayList<STObject>>();
        // Keys come from the graph's map. Types already requested come from the cache; the rest
        // are built and cached by getObjectsByType(type), so the copied type is never the original.
        for (String type : graph.getObjectsByType().keySet()) {
            if (objectsByType.containsKey(type)) {
                newObjectsByType.put(type, objectsByType.get(type));
            } else {
                newObjectsByType.put(type, getObjectsByType(type));
            }
        }
        // The map is new on each call, but the lists inside it are the cached ones, so changes to
        // a list show up in later calls.
        return newObjectsByType;
    }

    @Override
    public HashMap<String, ArrayList<STRelation>> getRelationsByType() {
        HashMap<String, ArrayList<STRelation>> newRelationsByType = new HashMap<String, ArrayList<STRelation>>();
        // Same rule as getObjectsByType(): every type goes through this view's cache.
        for (String type : graph.getRelationsByType().keySet()) {
            if (relationsByType.containsKey(type)) {
                newRelationsByType.put(type, relationsByType.get(type));
            } else {
                newRelationsByType.put(type, getRelationsByType(type));
            }
        }
        return newRelationsByType;
    }

    @Override
    public void pushTimestepInformationDown() {
        graph.pushTimestepInformationDown();
    }
    
    @Override
    public boolean doRelationshipDistributionsMatch(STItem firstItem,
            FieldAttribute firstFieldAttribute, STItem secondItem,
            FieldAttribute secondFieldAttribute,
            RelationshipDistribution referenceDistribution, int minTimeSteps) {
        return graph.doRelationshipDistributionsMatch(firstItem, firstFieldAttribute, secondItem, secondFieldAttribute, referenceDistribution, minTimeSteps);
    }
}
