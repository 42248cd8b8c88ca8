package sebn.structure;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

import sebn.BayesianNode;

import utilities.Statistics;

/**
 * A simple, naive prior where each edge is independently "on" with probability
 * p.
 */
public class EdgeExistencePrior extends StructurePrior {

	double edgeProbability;

	public EdgeExistencePrior(double edgeProbability) {
		this.edgeProbability = edgeProbability;
	}

	@Override
	public double getLogPriorProbability(
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> graph) {
		// supposing there are m edges and n potential edges. The
		// probability of this graph is p^m * (1-p)^(n-m).
		int edgeCount = graph.edgeSet().size();
		// Counts unordered pairs, so with 4 nodes there are 6 possible edges.
		int maxCount = Statistics.choose(graph.vertexSet().size(), 2);
		// edgeProbability must lie strictly between 0 and 1, or a log term becomes infinite or
		// NaN. With 4 nodes, 2 edges and p = 0.5, the result is 6 * log 0.5.
		return edgeCount * Math.log(this.edgeProbability)
				+ (maxCount - edgeCount) * Math.log(1 - this.edgeProbability);
	}
}
