package sebn;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

/**
 * Used to generate Bayesian Networks with given scopes.
 * 
 *
 */
public abstract class NetworkFactory {
	/**
	 * Generates a <code>BayesianNetwork</code> with the given scope
	 * @param scope the structure/scope of the network to generate
	 * @return a new <code>BayesianNetwork</code> with the given scope
	 */
	public abstract BayesianNetwork createNetwork(UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> scope);
}
