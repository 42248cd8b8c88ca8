/*
 * Models a variable as normal, with a mean equal to a base mean plus a weighted sum of parent
 * inputs, and a fixed variance. It can draw a sample from parent values or give the density of a
 * value. The canonical form reads its mean, variance and weights.
 */
package sebn.distributions;

import java.io.Serializable;

import utilities.GeneralUtilities;

public class LinearGaussianDistribution implements Distribution, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Gives the density of N(mean, variance) at x. The variance must be positive.
	 */
	public static double normalDens(double x, double mean, double variance) {
		double diff = x - mean;
		return (1 / Math.sqrt(2 * Math.PI * variance)) * Math.exp(-(diff * diff / (2 * variance)));
	}

	private double[] weights;
	private double mean;
	private double variance;

	/**
	 * Keeps the caller's weights array itself, while the copy constructor below duplicates it.
	 */
	public LinearGaussianDistribution(double[] weights, double mean, double variance) {
		this.weights = weights;
		this.mean = mean;
		this.variance = variance;
	}
	
	public LinearGaussianDistribution(LinearGaussianDistribution dist) {
		this.weights = new double[dist.weights.length];
		for(int i=0; i<dist.weights.length; i++)
			this.weights[i] = dist.weights[i];
		this.mean = dist.mean;
		this.variance = dist.variance;
	}

	/**
	 * Draws a random value rather than a density: the generator's Gaussian draw is scaled by the
	 * standard deviation and shifted by the linear mean.
	 */
	@Override
	public double evaluate(double[] inputs) {
		if (inputs.length != weights.length)
			throw new IllegalArgumentException("Incorrect number of inputs!");
		double summedMean = calculateMean(inputs);
		return GeneralUtilities.rand.nextGaussian() * Math.sqrt(variance) + summedMean;
	}

	public double getLikelihood(double x, double[] inputs) {
		double summedMean = calculateMean(inputs);
		return normalDens(x, summedMean, variance);
	}

	/**
	 * Starts from the base mean and adds inputs[i]·weights[i], so mean 1, weights {2} and input
	 * {3} give 7. Called from getLikelihood without a length check, so inputs longer than weights
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private double calculateMean(double[] inputs) {
		double summedMean = mean;
		for (int i = 0; i < inputs.length; i++) {
			summedMean += inputs[i] * weights[i];
		}
		return summedMean;
	}

	public double getMean() {
		return mean;
	}

	public double getVariance() {
		return variance;
	}

	public double[] getWeights() {
		return weights;
	}

	@Override
	public String toString() {
		String result = "";
		result += "Mean: " + mean + " Variance: " + variance + " Weights: ";
		for (double weight : weights) {
			result += weight + ",";
		}
		return result;
	}

}
