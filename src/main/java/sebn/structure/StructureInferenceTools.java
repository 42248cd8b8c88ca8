/*
 * Builds and edits directed graphs, with one GaussianNode per database attribute, for network
 * structure search. A skeleton lists the allowed parent-child edges. Random acyclic subgraphs and
 * one-step neighbour graphs draw only from those edges, and a candidate is kept only if
 * CycleDetector finds no cycle. Results are wrapped as unmodifiable graphs, so every change is
 * made on a fresh copy. Set helpers enumerate all subsets, or all subsets of one size, of a set of
 * names.
 */
package sebn.structure;

import java.util.ArrayList;
import java.util.HashSet;

import org.jgrapht.DirectedGraph;
import org.jgrapht.Graphs;
import org.jgrapht.alg.CycleDetector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.graph.SimpleGraph;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

import sebn.BayesDatabase;
import sebn.BayesianNode;
import sebn.GaussianNode;

import utilities.GeneralUtilities;

public class StructureInferenceTools {
	public static UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> getFullyConnectedSkeleton(
			BayesDatabase data) {
		// Uses '/' as the signifier, so the skeleton is complete unless some names start with '/'.
		return getTemporalSkeleton(data, '/');
	}

	/**
	 * Links every ordered pair of distinct nodes except pairs whose names both start with
	 * temporalSignifier; the names a, /b and /c give the four edges between a and each of the
	 * others.
	 */
	public static UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> getTemporalSkeleton(
			BayesDatabase data, char temporalSignifier) {
		DefaultDirectedGraph<BayesianNode, DefaultEdge> graph = getEmptyGraph(data);
		for (BayesianNode parent : graph.vertexSet()) {
			for (BayesianNode child : graph.vertexSet()) {
				if (((parent.getAttributeName().charAt(0) == temporalSignifier && child
						.getAttributeName().charAt(0) == temporalSignifier)
						|| parent == child))
					continue;
				graph.addEdge(parent, child);
			}
		}
		return new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(graph);
	}

	/**
	 * Visits each skeleton edge once, adds it with probability beta, and drops it again if it
	 * closes a cycle. Edges visited earlier win, so the visiting order shapes the result. A beta
	 * of 0 gives no edges, and a beta of 1 gives an acyclic subgraph to which no further skeleton
	 * edge can be added.
	 */
	public static UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> getRandomAcyclicSubgraph(
			BayesDatabase data,
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> skeleton,
			double beta) {
		if (beta < 0 || beta > 1)
			throw new IllegalArgumentException(
					"Probability of an edge must be between 0 and 1! Given "
							+ beta);
		DefaultDirectedGraph<BayesianNode, DefaultEdge> graph = new DefaultDirectedGraph<BayesianNode, DefaultEdge>(
				DefaultEdge.class);
		Graphs.addAllVertices(graph, skeleton.vertexSet());
		for (BayesianNode parent : graph.vertexSet()) {
			for (BayesianNode child : graph.vertexSet()) {
				if (!skeleton.containsEdge(parent, child) || parent == child)
					continue;
				if (GeneralUtilities.rand.nextDouble() < beta)
					graph.addEdge(parent, child);
				if (!noCycles(graph))
					graph.removeEdge(parent, child);
			}
		}

		return new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(graph);
	}

	public static UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> getRandomAcyclicGraph(
			BayesDatabase data, double beta) {
		UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> graph = StructureInferenceTools
				.getFullyConnectedSkeleton(data);
		return getRandomAcyclicSubgraph(data, graph, beta);
	}

	/**
	 * Numbers vertices in set iteration order, and each undirected edge becomes one directed edge
	 * from the endpoint jgrapht reports as source to the one it reports as target.
	 */
	public static UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> createDirectedSkeleton(
			SimpleGraph<String, DefaultEdge> skeleton) {
		SimpleDirectedGraph<BayesianNode, DefaultEdge> directed = new SimpleDirectedGraph<BayesianNode, DefaultEdge>(
				DefaultEdge.class);
		int id = 0;
		for (String name : skeleton.vertexSet()) {
			directed.addVertex(new GaussianNode(name, id));
			id++;
		}

		for (DefaultEdge edge : skeleton.edgeSet()) {
			BayesianNode source, target;
			source = new GaussianNode(skeleton.getEdgeSource(edge), 0);
			target = new GaussianNode(skeleton.getEdgeTarget(edge), 0);
			directed.addEdge(source, target);
		}

		return new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(
				directed);
	}

	/**
	 * Returns every subset of exactly n names, stepping index combinations forward like an
	 * odometer. With three names and n = 2 the indices run [0,1], [0,2], [1,2]; n = 0 yields only
	 * the empty set, and n above the set size yields nothing.
	 */
	protected static HashSet<HashSet<String>> getConditioningSets(
			HashSet<String> cond, int n) {
		ArrayList<String> indexable = new ArrayList<String>(cond);
		HashSet<HashSet<String>> result = new HashSet<HashSet<String>>();

		if (n == 0) {
			result.add(new HashSet<String>());
			return result;
		}

		int[] indices = new int[n];

		for (int i = 0; i < n; i++)
			indices[i] = i;

		while (indices[0] <= indexable.size() - n) {
			HashSet<String> subset = new HashSet<String>();
			for (int index : indices) {
				subset.add(indexable.get(index));
			}
			result.add(subset);

			// finding the next subset
			indices[n - 1]++;
			for (int i = n - 1; i > 0; i--) {
				// An index past its last allowed position, size - n + i, carries into the index on
				// its left.
				if (indices[i] > indexable.size() + i - n) {
					indices[i - 1]++;
				}
			}

			// resetting the indices
			for (int i = 1; i < n; i++) {
				// Indices that overflowed restart just after their left neighbour; with three
				// names, [0,2] steps to [1,3] and resets to [1,2].
				if (indices[i] > indexable.size() - n + i)
					indices[i] = indices[i - 1] + 1;
			}
		}
		return result;
	}

	public static DefaultDirectedGraph<BayesianNode, DefaultEdge> getEmptyGraph(
			BayesDatabase data) {
		DefaultDirectedGraph<BayesianNode, DefaultEdge> graph = new DefaultDirectedGraph<BayesianNode, DefaultEdge>(
				DefaultEdge.class);
		ArrayList<String> names = data.getAttributes();
		for (int i = 0; i < names.size(); i++) {
			// Each node id is the attribute's position in data.getAttributes().
			GaussianNode node = new GaussianNode(names.get(i), i);
			graph.addVertex(node);
		}
		return graph;
	}

	/**
	 * Lists the neighbours of currentGraph reachable by deleting one edge, reversing an edge whose
	 * reverse the skeleton allows, or adding one skeleton edge, keeping only acyclic results;
	 * duplicates are not removed.
	 */
	protected static ArrayList<UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>> generatePossibleGraphs(
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> currentGraph,
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> skeletonGraph) {
		ArrayList<UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>> candidates = new ArrayList<UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>>();

		// generate all graphs that differ from currentGraph by one edge
		// removal or direction change
		for (DefaultEdge edge : currentGraph.edgeSet()) {
			// remove edge
			DefaultDirectedGraph<BayesianNode, DefaultEdge> generated = new DefaultDirectedGraph<BayesianNode, DefaultEdge>(
					DefaultEdge.class);
			Graphs.addGraph(generated, currentGraph);
			generated.removeEdge(currentGraph.getEdgeSource(edge),
					currentGraph.getEdgeTarget(edge));
			if (noCycles(generated))
				candidates
						.add(new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(
								generated));

			// change direction
			generated = new DefaultDirectedGraph<BayesianNode, DefaultEdge>(
					DefaultEdge.class);
			if (skeletonGraph.containsEdge(currentGraph.getEdgeTarget(edge),
					currentGraph.getEdgeSource(edge))) {
				Graphs.addGraph(generated, currentGraph);
				generated.removeEdge(currentGraph.getEdgeSource(edge),
						currentGraph.getEdgeTarget(edge));
				generated.addEdge(currentGraph.getEdgeTarget(edge),
						currentGraph.getEdgeSource(edge));
				if (noCycles(generated)
						&& skeletonGraph.containsEdge(currentGraph
								.getEdgeTarget(edge), currentGraph
								.getEdgeSource(edge)))
					candidates
							.add(new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(
									generated));
			}

		}

		// add an edge
		for (BayesianNode source : currentGraph.vertexSet()) {
			for (BayesianNode target : currentGraph.vertexSet()) {
				// Skeleton edges already present are tried too; DefaultDirectedGraph allows no
				// parallel edges, so adding one leaves the copy unchanged and it equals
				// currentGraph.
				if (skeletonGraph.getEdge(source, target) != null) {
					DefaultDirectedGraph<BayesianNode, DefaultEdge> generated = new DefaultDirectedGraph<BayesianNode, DefaultEdge>(
							DefaultEdge.class);
					Graphs.addGraph(generated, currentGraph);
					generated.addEdge(source, target);
					if (noCycles(generated))
						candidates
								.add(new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(
										generated));
				}
			}
		}

		return candidates;
	}

	/**
	 * An edge counts as matched when source and target are equal by equals on the nodes; an empty
	 * left is a subset of any graph.
	 */
	protected static boolean edgesSubset(
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> left,
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> right) {
		for (DefaultEdge edge : left.edgeSet()) {
			boolean found = false;
			for (DefaultEdge edge2 : right.edgeSet()) {
				if (left.getEdgeSource(edge).equals(right.getEdgeSource(edge2))
						&& left.getEdgeTarget(edge).equals(
								right.getEdgeTarget(edge2))) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	protected static boolean edgesEquals(
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> left,
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> right) {
		// Vertices that have no edges play no part in the comparison.
		return edgesSubset(left, right) && edgesSubset(right, left);
	}

	private static boolean noCycles(
			DirectedGraph<BayesianNode, DefaultEdge> graph) {
		CycleDetector<BayesianNode, DefaultEdge> detector = new CycleDetector<BayesianNode, DefaultEdge>(
				graph);
		return !detector.detectCycles();
	}

	/**
	 * Each number from 0 to 2^size - 1 picks the names whose bits are set, so {a, b} in list order
	 * gives {}, {a}, {b} and {a, b}; the 2^size subsets limit this to small sets.
	 */
	public static HashSet<HashSet<String>> powerSet(HashSet<String> set) {
		HashSet<HashSet<String>> result = new HashSet<HashSet<String>>();
		ArrayList<String> ordered = new ArrayList<String>(set);
		int bound = (int) Math.pow(2, set.size());
		for (int picked = 0; picked < bound; picked++) {
			HashSet<String> next = new HashSet<String>();
			int index = 0;
			for (int shifted = picked; shifted > 0; shifted >>>= 1) {
				if ((shifted & 1) == 1)
					next.add(ordered.get(index));
				index++;
			}
			result.add(next);
		}
		return result;
	}

}
