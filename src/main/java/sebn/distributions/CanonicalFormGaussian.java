package sebn.distributions;

import Jama.Matrix;

import java.util.HashMap;

@Deprecated
public class CanonicalFormGaussian {

	private double g;
	private Matrix h;
	private Matrix K;

	public CanonicalFormGaussian(double g, Matrix h, Matrix K) {
		this.g = g;
		this.h = h;
		this.K = K;
	}

	public CanonicalFormGaussian(LinearGaussianDistribution dist) {
		initializeCanonical(dist);
	}

	public CanonicalFormGaussian(CanonicalFormGaussian dist) {
		this.g = dist.g;
		this.h = new Matrix(dist.h.getArrayCopy());
		this.K = new Matrix(dist.K.getArrayCopy());
	}

	private void initializeCanonical(LinearGaussianDistribution dist) {
		double mean = dist.getMean();
		double var = dist.getVariance();
		double[] weights = dist.getWeights();

		// Set g for the univariate case
		double mean2 = mean * mean;
		// Log normaliser of one variable. For example, mean 2 and variance 1 give g = -2 -
		// 0.5·ln(2π) ≈ -2.919.
		g = -1 * mean2 / (2 * var) - 0.5 * Math.log(2 * Math.PI * var);

		// Create the h matrix
		double[][] colWeights = new double[weights.length + 1][1];
		for (int i = 0; i < weights.length; i++) {
			colWeights[i][0] = -1 * weights[i];
		}
		// The negated weights fill the first entries and a 1 fills the last. For example, weights
		// {3}, mean 2 and variance 1 give h = (-6, 2).
		colWeights[weights.length][0] = 1;
		this.h = Matrix.constructWithCopy(colWeights);
		h = h.times(mean / var);

		// Create the K matrix
		if (weights.length == 0) {
			// With no weights, K is the 1x1 precision 1/var. A variance of 0 makes it infinite.
			double[][] wMatrix = new double[1][1];
			wMatrix[0][0] = 1 / var;
			K = new Matrix(wMatrix);
		} else {
			double[][] wMatrix = new double[weights.length + 1][weights.length + 1];
			for (int i = 0; i < weights.length + 1; i++) {
				for (int j = 0; j < weights.length + 1; j++) {
					wMatrix[i][j] = 0;
				}
			}
			double[][] wvector = new double[1][weights.length];
			for (int i = 0; i < weights.length; i++) {
				wvector[0][i] = weights[i];
			}
			Matrix weightVector = new Matrix(wvector);
			wMatrix[weights.length][weights.length] = 1;
			for (int i = 0; i < weights.length; i++) {
				wMatrix[i][weights.length] = -1 * weights[i];
				wMatrix[weights.length][i] = -1 * weights[i];
			}
			this.K = new Matrix(wMatrix);
			// The parent block is the outer product of the weights
			K.setMatrix(0, weights.length - 1, 0, weights.length - 1, weightVector.transpose().times(weightVector));
			K = K.times(1 / var);
		}
	}

	public CanonicalFormGaussian add(LinearGaussianDistribution dist) {
		return add(new CanonicalFormGaussian(dist));
	}

	public CanonicalFormGaussian add(CanonicalFormGaussian dist) {
		// Start from a copy so neither operand is changed. Both operands must have h and K of the
		// same size.
		CanonicalFormGaussian added = new CanonicalFormGaussian(this);
		added.g = this.g + dist.g;
		added.h = this.h.plus(dist.h);
		added.K = this.K.plus(dist.K);
		return added;
	}

	/**
	 * The evidence rows and columns leave h and K, so the other variables keep their order and
	 * the target moves down by one per smaller evidence key. g stays as it is, since marginalize
	 * reads only h and K. Every evidence key must be a valid index into K.
	 */
	CanonicalFormGaussian condition(int target, HashMap<Integer, Double> evidence) {
		CanonicalFormGaussian conditioned = new CanonicalFormGaussian(this);
		int[] kept = new int[K.getRowDimension() - evidence.size()];
		for (int i = 0, k = 0; i < K.getRowDimension(); i++) {
			if (!evidence.containsKey(i))
				kept[k++] = i;
		}

		// First compute the correction subtracted from each kept h value
		for (int i : kept) {
			double correction = 0;
			for (int key : evidence.keySet()) {
				correction += this.K.get(i, key) * evidence.get(key);
			}
			conditioned.h.set(i, 0, this.h.get(i, 0) - correction);
		}
		conditioned.h = conditioned.h.getMatrix(kept, 0, 0);
		conditioned.K = this.K.getMatrix(kept, kept);

		// This isn't a distribution yet, we have to marginalize first.
		return conditioned;
	}

	LinearGaussianDistribution marginalize(int target, CanonicalFormGaussian dist) {
		// K must be invertible. The result has zero weights, one for each row of K.
		Matrix covariance = dist.K.inverse();
		Matrix means = covariance.times(dist.h);
		double sigma = covariance.get(target, target);
		double mu = means.get(target, 0);
		double[] zeros = new double[covariance.getRowDimension()];
		for(int i=0; i< covariance.getRowDimension(); i++) {
			zeros[i] = 0;
		}
		return new LinearGaussianDistribution(zeros, mu, sigma);
	}

	public LinearGaussianDistribution conditionAndMarginalize(int target, HashMap<Integer, Double> evidence) {
		CanonicalFormGaussian conditioned = condition(target, evidence);
		int reduced = target;
		for (int key : evidence.keySet()) {
			if (key < target)
				reduced--;
		}
		return marginalize(reduced, conditioned);
	}

	public double getG() {
		return g;
	}

	public Matrix getHCopy() {
		return new Matrix(h.getArrayCopy());
	}

	public Matrix getKCopy() {
		return new Matrix(K.getArrayCopy());
	}

}
