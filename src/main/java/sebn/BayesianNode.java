package sebn;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A BayesianNode represents the conditional distribution of one attribute
 * within a {@link BayesianNetwork}. Nodes are identified by the name of their
 * attribute.
 */
public abstract class BayesianNode implements Serializable {
	private static final long serialVersionUID = 1L;
	/** The name of the attribute. */
	protected String name;

	public String getAttributeName() {
		return name;
	}

	/**
	 * Estimate the density parameters of the {@link BayesianNode} with respect
	 * to a specified database.
	 * 
	 * @param dataset
	 *            The dataset to learn parameters with.
	 * @param parentSet
	 *            The parent nodes of this node.
	 */
	public abstract void estimateParameters(BayesDatabase dataset,
			ArrayList<BayesianNode> parentSet);

	/**
	 * Identity is the attribute name alone, whatever the subclass or parameters, so graphs and
	 * maps keep one node per name. A null name throws here and in hashCode.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof BayesianNode))
			return false;
		return name.equals(((BayesianNode) object).name);
	}

	/**
	 * Hashes only the name, to stay consistent with equals.
	 */
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * @return A literal string representation of a {@link BayesianNode} with a
	 *         dot language format.
	 */
	public abstract String toDot();
}
