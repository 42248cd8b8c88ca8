package utilities;

import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;

/**
 * The distribution of the two-sided one-sample Kolmogorov-Smirnov statistic.
 */
public class KolmogorovSmirnovDist {

	/**
	 * @param n the number of samples
	 * @param x the statistic
	 * @return P(D_n <= x)
	 */
	public static double cdf(int n, double x) {
		return new KolmogorovSmirnovTest().cdf(x, n);
	}
}
