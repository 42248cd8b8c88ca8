/*
 * Abstract base for scalar attributes; subclasses define equality and at-or-above comparison
 * against another Attribute.
 */
package stdata.attribute;

import java.io.Serializable;

public abstract class ScalarAttribute extends Attribute implements Serializable {

	private static final long serialVersionUID = 8878737763267473462L;

	public abstract boolean attributeEquals(Attribute splitValue);

	public abstract boolean attributeIsGreaterThanOrEqualTo(Attribute splitValue);

}
