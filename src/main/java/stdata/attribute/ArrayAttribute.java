/*
 * Declares the array-valued kind of Attribute, leaving to subclasses the length, comparisons
 * against another attribute, checks against a scalar over a duration, drawing a random scalar
 * value and building a partial derivative over a time difference.
 */
package stdata.attribute;

import java.io.Serializable;
import java.util.Random;

public abstract class ArrayAttribute extends Attribute implements Serializable
{
    private static final long serialVersionUID = -5865731381184050577L;

    public abstract int getLength();

    public abstract boolean attributeAllEquals(Attribute value);
    public abstract boolean attributeAnyEquals(Attribute value);

    public abstract boolean attributeAreAllGreaterThanOrEqualTo(Attribute value);

    public abstract boolean attributeIsAnyGreaterThanOrEqualTo(Attribute value);

    public abstract boolean attributeIsGreaterThanOrEqualsForDuration(ScalarAttribute value, int duration);

    public abstract boolean attributeIsLessThanOrEqualsForDuration(ScalarAttribute value, int duration);

    public abstract ScalarAttribute getRandomValue(Random rand);
    public abstract ArrayAttribute calculatePartialDerivative(int timeDifference);
}
