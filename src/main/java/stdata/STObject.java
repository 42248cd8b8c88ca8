/*
 * Represents a typed graph object that lives over an inclusive time range from start to end. It
 * holds its attributes keyed by name and a list of relations that were checked to accept its type
 * as a source. When a schema object is given, the constructor and addAttribute check the type and
 * the attribute names against it. deepCopy duplicates every attribute and relation.
 * makeCopyForPermuting duplicates one attribute and shares everything else, which is what
 * STGraphView uses to permute a single attribute without copying whole objects.
 */
package stdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import stdata.attribute.FieldAttribute;
import stdata.schema.SchemaObject;

public class STObject extends STItem implements Serializable {

    private static final long serialVersionUID = 1365529231316557696L;
    boolean temporallyVarying;
    private ArrayList<STRelation> relations;

    /**
     * Optional; when it is null, the constructor and addAttribute skip every schema check.
     */
    private SchemaObject schemaObj; /*
                                     * schema object, does not have to be
                                     * provided
                                     */

    
    public STObject(String id, String type, int start, int end) {
        // This constructor validates nothing: start may exceed end, and no schema is set.
        this.id = id;
        this.type = type;
        this.start = start;
        this.end = end;
        attributes = new HashMap<String, STAttribute>();
        relations = new ArrayList<STRelation>();
    }
    public STObject(String id, String type, int start, int end,
            SchemaObject schemaObj) throws GraphValidationException {
        this.id = id;
        this.type = type;
        this.start = start;
        this.end = end;
        attributes = new HashMap<String, STAttribute>();
        relations = new ArrayList<STRelation>();

        // Validation runs in order: first start must not exceed end (start 5 with end 3 throws),
        // then the type must equal the schema's type when a schema is given.
        this.schemaObj = schemaObj;
        if (this.start > this.end)
            throw new GraphValidationException("Start time (" + start + ") greater than" +
                    "end time (" + end + ")");

        if (schemaObj != null) {
            // Object type must match schema object type
            if (!this.type.equals(this.schemaObj.getType()))
                throw new GraphValidationException("Object type (" + this.type + ") does not match" +
                        "the provided object schema type (" + this.schemaObj.getType() + ")");
        }
    }

    @Override
    public STObject deepCopy() throws GraphValidationException  {
        // The copy is rebuilt through the validating constructor and the add methods, so every
        // attribute and relation is checked again.
        STObject newObject = new STObject(id, type, start, end, schemaObj);
        for (STAttribute attribute : attributes.values()) {
            newObject.addAttribute(attribute.deepCopy());
        }
        for (STRelation relation : relations) {
            newObject.addRelation(relation.deepCopy());
        }
        
        return newObject;
    }

    /**
     * Makes a shallow copy of the object, except for one attribute, which is
     * deep copied.
     * 
     * @param attributeToCopy name of the attribute to deep copy
     * @return the copied object
     * @throws GraphValidationException 
     */
    public STObject makeCopyForPermuting(String attributeToCopy) throws GraphValidationException {
        STObject newObject = new STObject(id, type, start, end, schemaObj);
        for (STAttribute attribute : attributes.values()) {
            // Names match case-insensitively; every other attribute and every relation is added as
            // the same instance, so changing them through the copy also changes this object.
            if (attribute.getName().equalsIgnoreCase(attributeToCopy)) {
                newObject.addAttribute(attribute.deepCopy());
            } else {
                newObject.addAttribute(attribute);
            }
        }
        for (STRelation relation : relations) {
            newObject.addRelation(relation);
        }

        return newObject;
    }

    public ArrayList<STRelation> getRelations() {
        return relations;
    }

    public void addRelation(STRelation relation)  throws GraphValidationException{
        // Validate the source type against the relation schema, if present
        if (relation.getSchemaRelation() != null) {
            if (!relation.getSchemaRelation().containsSource(this.type)) {
                throw new GraphValidationException("Incorrect source type (" + this.type + " - ID " + this.id + ") for this relation (" +
                        "Relation type \"" + relation.getType() + "\" expected source type \"" + relation.getSchemaRelation().getSources() + "\")");
            }
        }
       
        // There is no duplicate check, so adding the same relation twice keeps both entries.
        this.relations.add(relation);
    }

    @Override
    public void addAttribute(STAttribute attribute) throws GraphValidationException {

        // Perform schema validation
        if (schemaObj != null) {
            if (schemaObj.getAttributeByName(attribute.getName()) == null) {
                throw new GraphValidationException("Incorrect attribute type (" + attribute.getName() + ") for this object" + this.type + ")");
            }
        }
        
        // Perform attribute validation
        if (attribute.getValue() instanceof FieldAttribute) {
            // The lifespan is inclusive: start 3 and end 7 give 5 timesteps, so a field of length
            // 6 is rejected and one of length 5 is accepted.
            if (((FieldAttribute) attribute.getValue()).getLength() > this.end - this.start + 1) {
                throw new GraphValidationException("Fielded attribute " + attribute.getName() + " has more timesteps (" + 
                        ((FieldAttribute) attribute.getValue()).getLength() + ") than this object's (id " +
                        this.id + ") lifespan (" + (this.end - this.start + 1) + ")");
            }
        }

        // Do actual addition only if validation functions have not failed
        this.attributes.put(attribute.getName(), attribute);
        // The first fielded attribute sets the canonical shape
        if (attribute.isFielded() && this.canonicalShape == null) {
            // Later fielded attributes leave canonicalShape unchanged, including one that replaces
            // the first under the same name.
            this.canonicalShape = (FieldAttribute) attribute.getValue();
        }

    }

    @Override
    public String  toString() {
        return "Object id " + this.id + " and type " + this.type + " start " + this.start + " end " + this.end;
    }
}
