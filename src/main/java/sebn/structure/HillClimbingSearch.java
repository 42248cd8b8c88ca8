package sebn.structure;

import java.util.ArrayList;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

import sebn.BayesDatabase;
import sebn.BayesianNetwork;
import sebn.BayesianNode;
import sebn.NetworkFactory;

/**
 * 
 * Greedily search for the structure which describes the data
 * 
 * 
 */
public class HillClimbingSearch {

	public static BayesianNetwork search(
			BayesDatabase data,
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> skeleton,
			NetworkFactory factory, double beta) {
		// start with a random acyclic subgraph of the skeleton
		DefaultDirectedGraph<BayesianNode, DefaultEdge> initialGraph = new DefaultDirectedGraph<BayesianNode, DefaultEdge>(
				DefaultEdge.class);
		// beta is passed on to pick the random starting subgraph within the skeleton.
		UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> randomSubgraph = StructureInferenceTools
				.getRandomAcyclicSubgraph(data, skeleton, beta);

		Graphs.addAllVertices(initialGraph, skeleton.vertexSet());
		Graphs.addAllEdges(initialGraph, randomSubgraph, randomSubgraph.edgeSet());

		BayesianNetwork initial = factory
				.createNetwork(new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(
						initialGraph));

		return search(data, skeleton, factory, initial,
				initial.calculateScore(data));
	}

	/**
	 * The parameter order differs from the worker, which takes the factory before the starting
	 * network.
	 */
	public static BayesianNetwork search(
			BayesDatabase data,
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> skeleton,
			BayesianNetwork initial, NetworkFactory factory) {
		return search(data, skeleton, factory, initial,
				initial.calculateScore(data));
	}

	/**
	 * Worker function for HillClimbingSearch.
	 * 
	 * @param data
	 * @param current
	 *            starting point
	 * @param factory
	 *            class used to instantiate BayesianNetworks and their subtypes
	 * @return
	 */
	private static BayesianNetwork search(
			BayesDatabase data,
			UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> skeleton,
			NetworkFactory factory, BayesianNetwork current, double score) {

		// current candidates are those that are still valid as we only perform
		// hill climbing
		ArrayList<UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>> moves = StructureInferenceTools
				.generatePossibleGraphs(current.getGraph(), skeleton);

		// Only strict improvements replace the current network, so ties keep the earlier candidate
		// and the search cannot cycle.
		double bestScore = score;
		BayesianNetwork bestNet = current;
		for (UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> move : moves) {
			BayesianNetwork network = factory.createNetwork(move);
			double thisScore = network.calculateScore(data);
			if (thisScore > bestScore) {
				bestScore = thisScore;
				bestNet = network;
			}
		}
		// No neighbour beats the current score, so this is a local optimum. Each recursive call
		// raises the score, and the recursion depth equals the number of improving moves.
		if (bestNet == current) {
			return bestNet;
		}
		return search(data, skeleton, factory, bestNet, bestScore);
	}

}
