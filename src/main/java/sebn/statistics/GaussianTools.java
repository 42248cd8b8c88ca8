package sebn.statistics;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import sebn.BayesDatabase;
import sebn.MatrixTools;
import sebn.distributions.MultivariateGaussianDistribution;

import utilities.Statistics;

/**
 * Statistical tools for use with Gaussian data
 * 
 * 
 */
public class GaussianTools extends StatisticalTools {
	// the regressions on the conditioning set get an extra predictor which is
	// a vector of all 1s, acting as an intercept.

	/**
	 * map from parents to matrix with constant
	 */
	protected HashMap<ArrayList<String>, Matrix> constantSubsets;

	@Override
	public void clearCache() {
		this.subsets.clear();
		this.multiSubsets.clear();
		this.constantSubsets.clear();
	}

	@Override
	public void setDatabase(BayesDatabase data) {
		this.data = data;
		this.subsets = new HashMap<String, Matrix>();
		this.multiSubsets = new HashMap<ArrayList<String>, Matrix>();
		this.constantSubsets = new HashMap<ArrayList<String>, Matrix>();
	}

	/**
	 * gets the data for the specified parents and adds a vector of all 1s as a
	 * predictor
	 */
	protected Matrix getSubsetWithConstant(ArrayList<String> attr) {
		// The cache key is the caller's list, and list equality depends on order, so the same
		// attributes in another order get their own entry. The list must not be changed after this
		// call, or the entry can no longer be found.
		if (!constantSubsets.containsKey(attr)) {
			Matrix conditioningData = getSubset(attr);
			Matrix condWithConstant = new Matrix(
					conditioningData.getRowDimension(),
					conditioningData.getColumnDimension() + 1);
			// With an empty conditioning set there is nothing to copy, and the result is one
			// column of 1s. Regressing on it only removes the mean.
			if (conditioningData.getColumnDimension() > 0) {
				condWithConstant.setMatrix(0,
						conditioningData.getRowDimension() - 1, 0,
						conditioningData.getColumnDimension() - 1,
						conditioningData);
			}
			// fill last column with 1s
			for (int i = 0; i < conditioningData.getRowDimension(); i++) {
				condWithConstant
						.set(i, condWithConstant.getColumnDimension() - 1, 1);
			}
			constantSubsets.put(attr, condWithConstant);
		}
		return constantSubsets.get(attr);
	}

	@Override
	@Deprecated
	public int getMaxDOF(double alpha, double beta, double effectSize,
			BayesDatabase data) {
		// Deprecated. The loop looks for the first conditioning size i at which the expected
		// statistic sqrt(samples - i - 3) * |atanh(effect)| + offset falls below the one-sided
		// threshold.
		double effectScore = atanh(effectSize);
		double threshold = InverseNormalCDF.getInvCDF(1 - alpha, false);
		double offset = InverseNormalCDF.getInvCDF(beta, false);

		for (int i = 0; i < data.getNumberOfAttributes() - 1; i++) {
			int normalizing = data.getNumberOfSamples() - i - 3;
			double score = Math.sqrt(normalizing) * Math.abs(effectScore)
					+ offset;
			if (score < threshold) {
				if (i == 0) {
					return 0;
				}
				// normalizing + 1 equals samples - i - 2 for the first failing i.
				return normalizing + 1;
			}
		}
		// Reached only when every tested size up to attributes - 2 clears the threshold.
		return data.getNumberOfSamples() - data.getNumberOfAttributes() - 1;
	}

	@Override
	public boolean conditionalDependenceTest(String x, String y,
			HashSet<String> conditioningSet, double alpha, BayesDatabase database) {
		// x and y are considered dependent given W iff the scaled Fisher
		// transformation of their partial correlation exceeds the threshold
		
		double result = associationScore(x,y,conditioningSet,database);
		// Two-sided test: alpha is split between both tails, and the score is already an absolute
		// value.
		double threshold = InverseNormalCDF.getInvCDF(1 - alpha / 2, false);

		return result > threshold;
	}
	
	@Override
	public double associationScore(String x, String y,
			HashSet<String> conditioningSet, BayesDatabase database) {
		// A non-null database replaces the data and discards all cached matrices. Callers that
		// pass null keep what setDatabase installed.
		if (database != null) {
			System.err.println("Implicitly setting data in GaussianTools.conditionalDependenceTest!");
			this.setDatabase(database);
		}
		
		if (this.data == null && database == null) {
			throw new NullPointerException("data has not been initialized!");
		}
		// The column order comes from the set's iteration order, which is also the cache key in
		// getSubsetWithConstant.
		ArrayList<String> cond = new ArrayList<String>(conditioningSet);
		Matrix xData = getSubset(x);
		Matrix yData = getSubset(y);
		Matrix condWithConstant = getSubsetWithConstant(cond);

		// regress x and y on conditioning set
		Matrix w_x = MatrixTools.pseudoSolve(condWithConstant, xData);
		Matrix w_y = MatrixTools.pseudoSolve(condWithConstant, yData);
		// The residuals are the parts of x and y not explained linearly by the conditioning set
		// plus intercept. Their correlation is the partial correlation.
		Matrix r_x = xData.minus(condWithConstant.times(w_x));
		Matrix r_y = yData.minus(condWithConstant.times(w_y));

		double r = Statistics.computeCorrelation(r_x, r_y);
		double score = atanh(r);
		// One degree of freedom is lost per conditioning variable. With 100 samples and 2
		// conditioning variables, dof is 95 and the result is sqrt(95) * |z|.
		int dof = this.data.getNumberOfSamples() - conditioningSet.size() - 3;
		return Math.sqrt(dof) * Math.abs(score);
	}

	/**
	 * Fisher's z transformation on r
	 */
	public static double atanh(double value) {
		// Defined only for -1 < value < 1. At +1 or -1 the log is infinite, and beyond that range
		// it is NaN. For example, atanh(0.5) = 0.5 * ln 3 ≈ 0.549.
		return .5 * Math.log((1 + value) / (1 - value));
	}

	/**
	 * 
	 * @param data
	 * @return MultivariateGaussianDistribution representing the MLE
	 */
	static MultivariateGaussianDistribution convertDatabaseToGaussian(
			BayesDatabase data) {
		Matrix means = data.getMeanVector();
		Matrix cov = data.getSumSquaredError();
		// Dividing by n rather than n - 1 gives the maximum likelihood covariance. timesEquals
		// scales cov in place.
		cov.timesEquals(1. / data.getNumberOfSamples());
		return new MultivariateGaussianDistribution(means.transpose(), cov);
	}

	@Override
	public int getDOF(int n, double alpha, BayesDatabase data) {
		// The conditioning order n must lie between 0 and attributes - 2, since x and y themselves
		// are excluded.
		if (n > data.getNumberOfAttributes() - 2 || n < 0) {
			throw new IllegalArgumentException(
					"n passed to getDOF must be between 0 and the number of attributes - 2! Given "
							+ n);
		}
		// For example, 100 samples at order 2 gives 95, the same dof as associationScore uses.
		return data.getNumberOfSamples() - n - 3;
	}

}
