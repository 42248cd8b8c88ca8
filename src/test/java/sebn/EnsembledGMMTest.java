/*
 * Trains an EnsembledGMM on a CSV file with a class column z and checks its predictions of z in
 * two ways. First, the total squared error must beat the spread of z around its mean. Second, the
 * row-by-row predictions must not change when z is zeroed before predicting.
 */
package sebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import Jama.Matrix;

public class EnsembledGMMTest {

	@Test
	public void trainsAndPredictsTheClassColumn() throws Exception {
		BayesDatabase data = BayesDatabase.fromCSV("test/sebn/nonlinear_class.txt", ',', null);
		EnsembledGMM gmm = new EnsembledGMM(3, 4, 3, 1e-9, 0.001, data, "z");
		ArrayList<Double> predictions = gmm.getPredictions(data, "z");

		assertEquals(data.getNumberOfSamples(), predictions.size());
		int z = data.getAttributeIndex("z");
		// The mean is built by adding each value already divided by the row count. variance is the
		// squared error that a constant prediction of that mean would have.
		double mean = 0, squaredError = 0, variance = 0;
		for (int i = 0; i < data.getNumberOfSamples(); i++)
			mean += data.getMatrix().get(i, z) / data.getNumberOfSamples();
		for (int i = 0; i < data.getNumberOfSamples(); i++) {
			squaredError += Math.pow(data.getMatrix().get(i, z) - predictions.get(i), 2);
			variance += Math.pow(data.getMatrix().get(i, z) - mean, 2);
		}
		// better than always predicting the mean of z
		assertTrue(squaredError + " vs " + variance, squaredError < variance);
	}

	@Test
	public void predictionDoesNotReadTheClassColumn() throws Exception {
		BayesDatabase data = BayesDatabase.fromCSV("test/sebn/nonlinear_class.txt", ',', null);
		EnsembledGMM gmm = new EnsembledGMM(2, 3, 3, 1e-9, 0.001, data, "z");
		ArrayList<Double> known = gmm.getPredictions(data, "z");
		// Every row's z is set to 0, so any use of z by prediction would show up as a changed
		// value.
		Matrix zeroed = data.getMatrix();
		for (int i = 0; i < data.getNumberOfSamples(); i++)
			zeroed.set(i, data.getAttributeIndex("z"), 0);
		ArrayList<Double> unknown = gmm.getPredictions(
				new BayesDatabase(zeroed, data.getAttributes()), "z");
		// The 1e-9 tolerance allows only rounding differences between the two prediction runs.
		for (int i = 0; i < data.getNumberOfSamples(); i++)
			assertEquals(known.get(i), unknown.get(i), 1e-9);
	}
}
