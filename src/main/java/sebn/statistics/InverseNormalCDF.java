package sebn.statistics;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Quantiles of the standard normal distribution.
 */
public class InverseNormalCDF {

	private static final NormalDistribution STANDARD_NORMAL = new NormalDistribution(0, 1);

	/**
	 * @param p the probability
	 * @param upperTail true for the upper-tail quantile, false for the lower-tail one
	 * @return the x with P(Z <= x) = p, or P(Z > x) = p for the upper tail
	 */
	public static double getInvCDF(double p, boolean upperTail) {
		return STANDARD_NORMAL.inverseCumulativeProbability(upperTail ? 1 - p : p);
	}
}
