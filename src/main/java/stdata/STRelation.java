/*
 * Represents a typed, timed edge from a source id to a target id, with attributes keyed by name.
 * The constructor that takes schema relations checks the time range and the type; afterwards
 * addAttribute accepts only names found in the relation schema. The reflection constructor builds
 * the reverse edge by swapping source with target and swapping the two schema relations. deepCopy
 * and makeCopyForPermuting rebuild through the plain constructor, so their copies carry no schema
 * relation and skip schema checks on attributes.
 */
package stdata;

import java.io.Serializable;
import java.util.HashMap;

import stdata.schema.SchemaRelation;

public class STRelation extends STItem implements Serializable {

    private static final long serialVersionUID = -7817541958256688459L;
    private String source;
    private String target;

    private SchemaRelation schemaRel;
    /**
     * Schema of the reverse relation; the reflection constructor swaps it with schemaRel.
     */
    private SchemaRelation schemaReflection;
    
    public STRelation(String type, String source, String target, int start,
            int end) {
        // Sets no schema, so attribute names go unchecked and start may exceed end.
        this.type = type;
        this.source = source;
        this.target = target;
        this.start = start;
        this.end = end;
        attributes = new HashMap<String, STAttribute>();
    }
    public STRelation(String type, String source, String target, int start,
            int end, SchemaRelation schemaRel, SchemaRelation schemaReflection) throws GraphValidationException {
        this.type = type;
        this.source = source;
        this.target = target;
        this.start = start;
        this.end = end;
        
        this.schemaRel = schemaRel;
        this.schemaReflection = schemaReflection;
        attributes = new HashMap<String, STAttribute>();
        
        // The time range is checked before the type, so when both checks fail only the time-range
        // error is reported.
        if (this.start > this.end)
            throw new GraphValidationException("Start time (" + start + ") greater than" +
                    "end time (" + end + ")");

        if (!this.type.equals(this.schemaRel.getType())) {
            throw new GraphValidationException("Relation type (" + this.type + ") does not match" +
                    "the provided relation schema type (" + this.schemaRel.getType() + ")");
        }
    }
    
    /**
     * Creates a reflection of an existing relation
     * @param relation the relation to reflect
     * @param reflectionType type of the reflected relation
     * @throws GraphValidationException 
     */
    public STRelation(STRelation relation, String reflectionType) throws GraphValidationException {
        // For example, a relation from "a" to "b" yields a reflection from "b" to "a" over the
        // same time range, with the two schema relations swapped.
        this.type = reflectionType;
        this.source = relation.target;
        this.target = relation.source;
        this.start = relation.start;
        this.end = relation.end;
        
        this.schemaRel = relation.schemaReflection;
        this.schemaReflection = relation.schemaRel;
        
        attributes = new HashMap<String, STAttribute>();
        // Attributes are validated against the reflection's schema (schemaRel, already swapped)
        // and are shared as the same instances, not copied; this runs before the type check below.
        for (STAttribute attr : relation.attributes.values()) {
            addAttribute(attr);
        }
        
        if (!this.type.equals(this.schemaRel.getType())) {
            throw new GraphValidationException("During reflection construction: Relation type (" + this.type + ") does not match" +
                    "the provided relation schema type (" + this.schemaRel.getType() + ")");
        }
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public SchemaRelation getSchemaRelation() {
        return schemaRel;
    }
    
    @Override
    public void addAttribute(STAttribute attribute)
            throws GraphValidationException {

        
        // Perform schema validation
        if (schemaRel != null) {
            if (schemaRel.getAttributeByName(attribute.getName()) == null) {
                throw new GraphValidationException("Incorrect attribute type (" + attribute.getName() + ") for this relation" + this.type + ")");
            }
            // TODO: how about value validation?
        }
        
        // TODO: Perform attribute validation
        this.attributes.put(attribute.getName(), attribute);
    }

    @Override
    public STRelation deepCopy() throws GraphValidationException{
        // Built with the constructor that takes no schemas, so getSchemaRelation returns null on
        // the copy.
        STRelation newRelation = new STRelation(this.type, this.source, this.target, this.start, this.end);
        for (STAttribute attribute : attributes.values()) {
            newRelation.addAttribute(attribute.deepCopy());
        }
        
        return newRelation;
    }

    public STRelation makeCopyForPermuting(String attributeToCopy) throws GraphValidationException {
        STRelation newRelation = new STRelation(this.type, this.source, this.target, this.start, this.end);
        for (STAttribute attribute : attributes.values()) {
            // Names match case-insensitively; only the matching attribute is deep copied, and the
            // others are shared with this relation.
            if (attribute.getName().equalsIgnoreCase(attributeToCopy)) {
                newRelation.addAttribute(attribute.deepCopy());
            } else {
                newRelation.addAttribute(attribute);
            }
        }
        return newRelation;
    }

}
