/*
 * Scores a directed graph of BayesianNodes by its log prior probability, and subclasses define the
 * distribution.
 */
package sebn.structure;

import java.io.Serializable;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

import sebn.BayesianNode;

// prior on network structure
public abstract class StructurePrior implements Serializable {
	private static final long serialVersionUID = 1L;
		
	public abstract double getLogPriorProbability(UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> graph);
}
