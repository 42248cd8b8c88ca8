package stdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import stdata.attribute.FieldAttribute;
import stdata.attribute.RelationshipDistribution;
import stdata.schema.SchemaGraph;

/**
 * This class defines the interface that all STGraphs need to implement.
 *
 */
public interface STGraphInterface extends Serializable {
	
	/**
	 * Adds the object to the graph
	 * 
	 * @param object - the object to add
	 * @throws DuplicateItemException
	 * @throws GraphValidationException
	 */
	public void addObject(STObject object) throws DuplicateItemException, GraphValidationException;
	
	/**
	 * Adds the given relation to the graph
	 * 
	 * @param relation - the relation to add
	 * @throws GraphValidationException 
	 */
	public void addRelation(STRelation relation) throws GraphValidationException;
	
	/**
	 * Gets the ST object with the given ID; returns null if no object with that ID exists
	 * 
	 * @param id - the ID of the object 
	 * @return the ST object with the given id from the graph; returns null if not found
	 */
	public STObject	getObjectByID(String id);
	
	/**
	 * @return the ID of this graph
	 */
	public String getID();
	
	/**
	 * @return the label of this graph
	 */
	public String getLabel();
	
	/**
	 * @return  the start time of this graph
	 */
	public int getStart();

	/**
	 * @return the end time of this graph
	 */
	public int getEnd();
	
	/**
	 * @return the schema of this graph
	 */
	public SchemaGraph getSchema();
	
	/**
	 * Retrieves given object by type
	 * 
	 * @param type - the type requested
	 * @return the ArrayList of objects with the given type
	 */
	public ArrayList<STObject> getObjectsByType(String type);
	
	/**
	 * Retrieves relations of a given type
	 * 
	 * @param type - the type of relations to return
	 * @return the ArrayList of relations of the given type
	 */
	public ArrayList<STRelation> getRelationsByType(String type);
	
	/**
	 * Gets the STItems of the given type
	 * 
	 * @param getObjects - if true, this method will get the STObjects of the given type; otherwise it retrieves them by relation type
	 * @param type - the type of STItem to retrieve from the graph
	 * @return the ArrayList of STItems of the given type
	 */
	public ArrayList<? extends STItem> getItemsByType(boolean getObjects, String type);
	
	/**
	 * 
	 * @return the hash code of this graph
	 */
	public int hashCode();
	
	/**
	 * 
	 * @param obj - the object to test for equality
	 * @return true if this object equals parameter obj
	 */
	public boolean equals(Object obj);
	
	/**
	 * @return true if this graph has had its attributes precomputed
	 */
	public boolean areAttributesPrecomputed();
	
	/**
	 * Precomputes attributes for easier access by external code
	 */
	public void precomputeAttributes();
	
	/**
	 * @return a string representation of this graph
	 */
	public String toString();
	
	/**
	 * @return a mapping of the strings IDs to their objects
	 */
	public HashMap<String, STObject> getObjectsByID();
	
	/**
	 * @return a mapping from the Strings types to Arraylist of the types' STObjects.
	 */
	public HashMap<String, ArrayList<STObject>> getObjectsByType();
	
	/**
	 * @return a mapping from the Strings types to ArrayList of the types' STRelations
	 */
	public HashMap<String, ArrayList<STRelation>> getRelationsByType() ;
	
	/**
	 * Passes down any information contained in an object into the object's relations and downward recursively
	 */
	public void pushTimestepInformationDown();
	
	/**
	 * Determines whether the relationship distributions of two field attributes on two items match
	 * 
	 * @param item1 - the first item
	 * @param field1 - the field attribute of the first item
	 * @param item2 - the second item
	 * @param field2 - the field attribute of the second item
	 * @param relationship - the relationship distribution to compare with
	 * @param minTimeSteps - the number of shared timesteps that must match
	 * @return true if the relationship distributions match
	 */
	public boolean doRelationshipDistributionsMatch(STItem item1, FieldAttribute field1, STItem item2, FieldAttribute field2, RelationshipDistribution relationship, int minTimeSteps);
}
