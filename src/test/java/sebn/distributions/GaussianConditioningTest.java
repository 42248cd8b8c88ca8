/*
 * Checks Gaussian conditioning against values worked by hand. The first test conditions a
 * moment-form Gaussian with evidence keys that a HashMap visits out of index order. The second
 * builds a canonical form from independent parents plus a linear Gaussian child and compares it
 * with the moment form of the same joint.
 */
package sebn.distributions;

import static org.junit.Assert.assertEquals;

import Jama.Matrix;

import java.util.HashMap;

import org.junit.Test;

public class GaussianConditioningTest {

	@Test
	public void evidenceKeysMeetTheirOwnVariables() {
		// 17 variables where only 0 and 16 are tied; in a HashMap, key 16 comes before key 1
		Matrix cov = Matrix.identity(17, 17);
		cov.set(0, 16, 0.5);
		cov.set(16, 0, 0.5);
		HashMap<Integer, Double> evidence = new HashMap<Integer, Double>();
		// Variable 1 is independent of variable 0, so its value 10 must have no effect. Paired
		// with variable 16 by mistake, it would give a mean of 0.5·10 = 5.
		evidence.put(1, 10.0);
		evidence.put(16, 2.0);

		MultivariateGaussianDistribution conditioned = new MultivariateGaussianDistribution(new Matrix(17, 1), cov)
				.condition(evidence);
		// Given x16 = 2, the mean is 0 + (0.5/1)·2 = 1 and the variance is 1 − 0.5²/1 = 0.75.
		assertEquals(1.0, conditioned.getMeans().get(0, 0), 1e-9);
		assertEquals(0.75, conditioned.getCovariance().get(0, 0), 1e-9);
	}

	@Test
	public void canonicalFormConditionsLikeTheMomentForm() {
		// U1 ~ N(1, 2), U2 ~ N(-1, 0.5) and X = 3·U1 - 2·U2 + 0.5 + N(0, 1.5), in the order U1, U2, X
		CanonicalFormGaussian parents = new CanonicalFormGaussian(0, new Matrix(new double[][] {{0.5}, {-2}, {0}}),
				new Matrix(new double[][] {{0.5, 0, 0}, {0, 2, 0}, {0, 0, 0}}));
		// The parents carry h = K·mean (0.5 = 1/2·1 and −2 = 2·(−1)) and zero entries for X until
		// the child factor is added.
		CanonicalFormGaussian joint = parents.add(new LinearGaussianDistribution(new double[] {3, -2}, 0.5, 1.5));
		// The moments follow from X: mean 3·1 − 2·(−1) + 0.5 = 5.5, variance 9·2 + 4·0.5 + 1.5 =
		// 21.5, and covariances 3·2 = 6 with U1 and −2·0.5 = −1 with U2.
		MultivariateGaussianDistribution moments = new MultivariateGaussianDistribution(
				new Matrix(new double[][] {{1}, {-1}, {5.5}}),
				new Matrix(new double[][] {{2, 0, 6}, {0, 0.5, -1}, {6, -1, 21.5}}));

		HashMap<Integer, Double> evidence = new HashMap<Integer, Double>();
		evidence.put(2, 4.0);
		// Given X = 4, U1 has mean 1 + (6/21.5)·(4 − 5.5) and variance 2 − 36/21.5.
		LinearGaussianDistribution u1 = joint.conditionAndMarginalize(0, evidence);
		MultivariateGaussianDistribution expected = moments.condition(evidence);
		assertEquals(expected.getMeans().get(0, 0), u1.getMean(), 1e-9);
		assertEquals(expected.getCovariance().get(0, 0), u1.getVariance(), 1e-9);

		evidence.clear();
		evidence.put(0, 2.0);
		LinearGaussianDistribution x = joint.conditionAndMarginalize(2, evidence);
		// After U1 is conditioned away, the moment form holds U2 and X, so X is now at index 1.
		expected = moments.condition(evidence);
		assertEquals(expected.getMeans().get(1, 0), x.getMean(), 1e-9);
		// Given U1 = 2, X has mean 5.5 + 3·(2 − 1) = 8.5 and variance 21.5 − 36/2 = 3.5.
		assertEquals(expected.getCovariance().get(1, 1), x.getVariance(), 1e-9);
	}
}
