/*
 * Builds Gaussian networks by hand from an empty graph over columns a, b and c, then fits or
 * scores them. One test checks that a prediction for c uses both parents when the topological and
 * column orders differ. The other checks that scoring five rows gives a number.
 */
package sebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;
import org.junit.Test;

import Jama.Matrix;
import sebn.structure.StructureInferenceTools;
import sebn.structure.UniformPrior;

public class GaussianNetworkTest {

	private static BayesDatabase database(double[][] rows) {
		return new BayesDatabase(new Matrix(rows), new ArrayList<String>(Arrays.asList("a", "b", "c")));
	}

	/**
	 * c = 2a + 3b with a following b, so the topological order b, a differs from the column order
	 * a, b of c's parents.
	 */
	@Test
	public void predictionUsesEveryParentWhateverTheColumnOrder() {
		Random random = new Random(1);
		// 200 rows with noise of only 0.01 on c let the fit recover the weights 2 and 3 closely.
		double[][] rows = new double[200][];
		for (int i = 0; i < rows.length; i++) {
			double b = random.nextGaussian();
			double a = b + random.nextGaussian();
			rows[i] = new double[] {a, b, 2 * a + 3 * b + 0.01 * random.nextGaussian()};
		}
		BayesDatabase data = database(rows);
		DefaultDirectedGraph<BayesianNode, DefaultEdge> graph = StructureInferenceTools.getEmptyGraph(data);
		// The indices 0, 1 and 2 are the column positions of a, b and c in the database.
		BayesianNode a = new GaussianNode("a", 0), b = new GaussianNode("b", 1), c = new GaussianNode("c", 2);
		graph.addEdge(b, a);
		graph.addEdge(a, c);
		graph.addEdge(b, c);
		BayesianNetwork network = new GaussianNetworkFactory(new UniformPrior(), data)
				.createNetwork(new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(graph));
		network.estimateParameters(data);

		// With a = b = 1, c = 2·1 + 3·1 = 5. The query's own c of 0 is ignored, so a result within
		// 0.05 of 5 needs both weighted parents.
		assertEquals(5, network.getPrediction(database(new double[][] {{1, 1, 0}}), "c"), 0.05);
	}

	@Test
	public void scoresADatabaseWithFewRows() {
		// Five rows over three attributes is a small sample; the test only asks that the score is
		// not NaN.
		BayesDatabase data = database(new double[][] {{1, 2, 0}, {2, 1, 1}, {0, 3, 1}, {3, 1, 2}, {1, 0, 4}});
		BayesianNetwork network = new GaussianNetworkFactory(new UniformPrior(), data)
				.createNetwork(new UnmodifiableDirectedGraph<BayesianNode, DefaultEdge>(StructureInferenceTools.getEmptyGraph(data)));

		assertFalse(Double.isNaN(network.calculateScore(data)));
	}
}
