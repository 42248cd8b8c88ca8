package sebn.structure;

import java.util.HashMap;
import java.util.HashSet;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

import sebn.BayesDatabase;
import sebn.BayesianNetwork;
import sebn.BayesianNode;
import sebn.NetworkFactory;
import sebn.statistics.StatisticalTools;

/**
 * The Max-Min Hill Climbing algorithm: finds the candidate parents and
 * children of each variable with MMPC, then hill climbs within the resulting
 * skeleton.
 * 
 * 
 */
public class MMHCSearch {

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
		// Every MMPC call below relies on this data and passes null as the database.
		test.setDatabase(data);
		HashMap<String, HashSet<String>> permissibleEdges = new HashMap<String, HashSet<String>>();
		for (String variable : data.getAttributes()) {
			// Each variable gets its own candidate set. The sets need not be symmetric.
			permissibleEdges.put(variable , MMPC(variable, data, test, alpha));
		}
		
		// now translate the adjacencies to a skeleton
		UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> skeleton = convertDependenciesToGraph(permissibleEdges,data);

		// finally, search the structure space
		return HillClimbingSearch.search(data, skeleton, factory, .1);

	}

	private static class MMHPair {
		double max;
		String argmax;

		private MMHPair(double max, String argmax) {
			this.max = max;
			this.argmax = argmax;
		}

		@Override
		public String toString() {
			return argmax + ":" + max;
		}
	}

	/**
	 * Implementation of the max-min parents and children algorithm
	 * 
	 * @param target
	 *            target variable
	 * @return
	 */
	static HashSet<String> MMPC(String target, BayesDatabase data,
			StatisticalTools test, double alpha) {
		HashSet<String> conditioningSet = new HashSet<String>();
		HashSet<String> oldSet = null;
		// oldSet starts as null, so the loop runs at least once. Each pass adds at most one
		// variable and stops once a pass adds none.
		while (!conditioningSet.equals(oldSet)) {
			oldSet = new HashSet<String>(conditioningSet);
			MMHPair heuristics = maxMinHeuristic(target, conditioningSet, data,
					test, alpha);
			// maxMinHeuristic reports 0 when no candidate passes the dependence test, which leaves
			// the set unchanged and ends the loop.
			if (heuristics.max > 0)
				conditioningSet.add(heuristics.argmax);
		}

		// handle false positives
		HashSet<String> fullCondSet = new HashSet<String>(conditioningSet);
		// Iterate over a copy because variables are removed from conditioningSet inside the loop.
		for (String variable : fullCondSet) {
			// handle conditioning subsets
			if (conditioningSet.contains(variable)) {
				for (HashSet<String> conditioningSubset : StructureInferenceTools
						.powerSet(conditioningSet)) {
					// a set holding the variable itself says nothing about its tie to the target
					if (conditioningSubset.contains(variable))
						continue;
					if (!test.conditionalDependenceTest(target, variable,
							conditioningSubset, alpha, null)) {
						conditioningSet.remove(variable);
						break;
					}
				}
			}
		}
		return conditioningSet;
	}

	static MMHPair maxMinHeuristic(String target,
			HashSet<String> conditioningSet, BayesDatabase data,
			StatisticalTools test, double alpha) {

		// make sure we actually find something so that we will start to
		// converge.
		double max = 0;
		String argmax = null;
		for (String variable : data.getAttributes()) {
			// skip the conditioning variables
			if (variable.equals(target) || conditioningSet.contains(variable))
				continue;
			double current = test.associationScore(target, variable,
					conditioningSet, null);
			if (current > max) {
				max = current;
				argmax = variable;
			}
		}
		// make sure we rejected having a fully independent variable
		if (argmax != null
				&& test.conditionalDependenceTest(target, argmax,
						conditioningSet, alpha, null)) {
			return new MMHPair(max, argmax);
		}
		return new MMHPair(0, null);
	}

	/**
	 * Take the adjacency list and convert it to a graph skeleton
	 * 
	 * @param constraints
	 * @param data
	 * @return
	 */
	private static UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> convertDependenciesToGraph(
			HashMap<String, HashSet<String>> constraints, BayesDatabase data) {

		// first, add all the vertices of the graph
		DefaultDirectedGraph<BayesianNode, DefaultEdge> skeleton = StructureInferenceTools.getEmptyGraph(data);

		// now integrate each node's adjacencies into the graph
		for (BayesianNode first : skeleton.vertexSet()) {
			for (BayesianNode second : skeleton.vertexSet()) {
				// Vertices are compared by identity, since both loops walk the same vertex set.
				if (first == second)
					continue;
				// Every attribute name must have an entry, or get returns null. A one-sided entry
				// yields one directed edge, and a mutual entry yields edges both ways.
				if (constraints.get(first.getAttributeName()).contains(second.getAttributeName())) {
					skeleton.addEdge(first, second);
				}
			}
		}
		return new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(skeleton);
	}
}
