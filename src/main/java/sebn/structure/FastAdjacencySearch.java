package sebn.structure;

import java.util.HashSet;
import java.util.Set;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

import sebn.BayesDatabase;
import sebn.BayesianNetwork;
import sebn.BayesianNode;
import sebn.NetworkFactory;
import sebn.statistics.StatisticalTools;

/**
 * The fast adjacency search
 * 
 * It starts from a complete graph and removes the edges between variables
 * found to be conditionally independent.
 * 
 * 
 */
public class FastAdjacencySearch {

	private static class VariablePair {
		String left;
		String right;

		private VariablePair(String left, String right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public String toString() {
			return "(" + left + "," + right + ")";
		}

	}

	/**
	 * 
	 * @param data
	 * @param factory
	 * @param test
	 * @param alpha
	 *            size of the hypothesis test
	 * @param beta
	 *            behavior outside the desired effect size
	 * @param effect
	 *            effect size desired
	 * @return
	 */
	public static BayesianNetwork search(BayesDatabase data,
			NetworkFactory factory, StatisticalTools test, double alpha,
			double beta, double effect) {

		HashSet<VariablePair> dependencies = new HashSet<VariablePair>();

		// we're going to generate an undirected graph with a dummy edge class.
		SimpleGraph<String, DefaultEdge> skeleton = new SimpleGraph<String, DefaultEdge>(
				DefaultEdge.class);
		for (String attr : data.getAttributes()) {
			skeleton.addVertex(attr);
		}

		// setup the dependencies list
		for (String attr : data.getAttributes()) {
			// Each unordered pair is queued twice, once per direction, because the adjacency set
			// is taken from the left variable. The second addEdge on the SimpleGraph adds nothing.
			for (String other : data.getAttributes()) {
				if (attr.equals(other))
					continue;
				else {
					dependencies.add(new VariablePair(attr, other));
					skeleton.addEdge(attr, other);
				}
			}
		}

		// starting
		int n = 0;
		test.setDatabase(data);

		HashSet<String> adj = new HashSet<String>();
		// Each pass tests conditioning sets of size n. The loop ends once every queued pair has
		// been separated or has fewer than n other neighbours.
		while (dependencies.size() > 0) {

			// Iterate over a copy so that pairs can be removed from the queue while looping.
			HashSet<VariablePair> dependCopy = new HashSet<VariablePair>(
					dependencies);

			for (VariablePair pair : dependCopy) {
				// get the adjacent nodes
				adj.clear();
				Set<DefaultEdge> edges = skeleton.edgesOf(pair.left);
				for (DefaultEdge edge : edges) {
					adj.add(Graphs.getOppositeVertex(skeleton, edge, pair.left));
				}
				adj.remove(pair.right);
				adj.remove(pair.left);

				// Too few neighbours to form a set of size n, so this pair can never be tested
				// again at this size or any larger one.
				if (adj.size() < n) {
					dependencies.remove(pair);
					continue;
				}

				// generate every subset of adj of size n
				HashSet<HashSet<String>> conditioningSets = StructureInferenceTools
						.getConditioningSets(adj, n);
				for (HashSet<String> cond : conditioningSets) {
					// A null database makes the test use the data installed by setDatabase above.
					if (!test.conditionalDependenceTest(pair.left, pair.right,
							cond, alpha, null)) {
						// The edge is removed at once, so later pairs in the same pass already see
						// the smaller adjacency.
						skeleton.removeEdge(pair.left, pair.right);
						System.out.println("added constraint " + pair.left + " "
								+ pair.right);
						dependencies.remove(pair);
						// move on to the next pair
						break;
					}
				}
			}

			n++;
			// Drops the matrices cached for this pass's conditioning sets before the next size is
			// tried.
			test.clearCache();
		}
		System.out.println("done");
		UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> directedSkeleton = StructureInferenceTools
				.createDirectedSkeleton(skeleton);
		System.out.println(directedSkeleton.edgeSet().size());
		return factory.createNetwork(directedSkeleton);

	}
}
