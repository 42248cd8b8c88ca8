/*
 * Gives every graph a log prior of 0, so all structures get the same value.
 */
package sebn.structure;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

import sebn.BayesianNode;

public class UniformPrior extends StructurePrior {

	@Override
	public double getLogPriorProbability(
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> graph) {
		return 0;
	}

}
