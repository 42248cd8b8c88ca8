package sebn.structure;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

import sebn.BayesianNode;

import utilities.Statistics;

/**
 * Prior which penalizes each node by the number of ways of choosing its set of
 * parents of the given cardinality.
 * 
 */
public class CardinalityPrior extends StructurePrior {

	@Override
	public double getLogPriorProbability(
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> graph) {
		// equivalently, we can compute the prior probability by choosing the k
		// edges going into the node.
		double result = 0;
		TopologicalOrderIterator<BayesianNode, DefaultEdge> iter = new TopologicalOrderIterator<BayesianNode, DefaultEdge>(
				graph);
		while (iter.hasNext()) {
			BayesianNode node = iter.next();
			int cardinality = graph.incomingEdgesOf(node).size();
			// Each node with k parents contributes -log C(V-1, k), since any of the other V-1
			// nodes could be a parent. For example, with 5 nodes and 2 parents it contributes -log
			// 6.
			result -= Math.log(Statistics.choose(graph.vertexSet().size() - 1,
					cardinality));
		}

		return result;
	}

}
