package stdata;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import stdata.attribute.FieldAttribute;

/**
 * The common base of graph objects and relations: an identified, typed item that lives from
 * start to end and holds attributes by name.
 */
public abstract class STItem implements Serializable {

    private static final long serialVersionUID = 2912263432427183045L;
    protected String id;
    protected String type;
    protected int start;
    protected int end;
    protected HashMap<String, STAttribute> attributes;
    protected FieldAttribute canonicalShape;

    public abstract void addAttribute(STAttribute attribute) throws GraphValidationException;

    public abstract STItem deepCopy() throws GraphValidationException;

    public String getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * @return the lifetime of the item in timesteps, both ends included
     */
    public int getTotalTime() {
        return end - start + 1;
    }

    public STAttribute getAttributeByName(String name) {
        return attributes.get(name);
    }

    public Collection<STAttribute> getAttributes() {
        return attributes.values();
    }

    public void removeAttribute(STAttribute attribute) {
        attributes.remove(attribute.getName());
    }

    public FieldAttribute getCanonicalShape() {
        return canonicalShape;
    }
}
