package stdata.attribute;

import java.io.Serializable;

/**
 * Superclass for a generic Attribute
 *
 */
public abstract class Attribute implements Serializable
{
    /**
     * Fixed serialization id. Changing it makes previously serialized attributes unreadable.
     */
    private static final long serialVersionUID = 6717968606103772139L;

    /**
     * Sets the value for a Attribute from a String
     * @param value
     */
    public abstract void setValue(String value);

    /**
     * Deep copies the Attribute
     * @return A deep copied Attribute
     */
    public abstract Attribute deepCopy();

    /**
     * Gets the length of the Attribute
     * @return length
     */
    public abstract int getLength();
}
