/*
 * Represents a multivariate Gaussian by an n×1 mean vector and an n×n covariance, whose shapes are
 * checked on construction. Conditioning on evidence reorders the variables so the known ones come
 * last, splits the mean and covariance into blocks, and applies the Gaussian conditioning formulas
 * with a pseudo-inverse. The precision, the pseudo-determinant and the degenerate normalising
 * constant are computed lazily and cached. getLikelihood uses them to score a record and switches
 * to a rank-based density when the determinant gives an unusable factor.
 */
package sebn.distributions;

import Jama.Matrix;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import sebn.BayesDatabase;
import sebn.MatrixTools;

public class MultivariateGaussianDistribution implements Serializable {

	private static final long serialVersionUID = 1L;

	private Matrix means;
	private Matrix covariance;
	/**
	 * Stays null until getPrecision first runs, unless a constructor supplied it.
	 */
	private Matrix precision;
	/**
	 * NaN means the pseudo-determinant is not yet cached.
	 */
	private double determinant = Double.NaN;
	private double partialLikelihood = Double.NaN;
	
	public MultivariateGaussianDistribution(Matrix means, Matrix covariance) {
		this.means = means;
		this.covariance = covariance;
		if (!meanAndCovarianceValid())
			throw new IllegalArgumentException("Incorrectly formed matrices!");
	}

	public MultivariateGaussianDistribution(Matrix means, Matrix covariance, Matrix precision) {
		this.means = means;
		this.covariance = covariance;
		this.precision = precision;
		if (!meanAndCovarianceValid())
			throw new IllegalArgumentException("Incorrectly formed matrices!");
	}
	
	public MultivariateGaussianDistribution(MultivariateGaussianDistribution other) {
		this.means = other.means.copy();
		this.covariance = other.covariance.copy();
		if(other.precision != null) this.precision = other.precision.copy();
		if (!meanAndCovarianceValid()) {
			throw new IllegalArgumentException("Incorrectly formed matrices!");
		}
	}
	
	public Matrix getMeans() {
		return means;
	}
	
	public Matrix getCovariance() {
		return covariance;
	}

	/**
	 * Uses a pseudo-inverse, so a singular covariance still yields a precision, which is shared by
	 * both likelihood paths.
	 */
	public Matrix getPrecision() {
		if(precision == null) {
			precision = MatrixTools.pinv(covariance);
		}
		return precision;
	}

	/**
	 * keep gives original indices in the order the result should have.
	 */
	public MultivariateGaussianDistribution marginalize(int[] keep) {
		Matrix marginalizedMeans = means.getMatrix(keep, 0, 0);
		Matrix marginalizedCovariance = covariance.getMatrix(keep, keep);
		return new MultivariateGaussianDistribution(marginalizedMeans, marginalizedCovariance);
	}

	/**
	 * Conditions this gaussian on the given evidence.
	 * @param evidence known values, keyed by variable index
	 * @return the conditional distribution of the remaining variables
	 */
	public MultivariateGaussianDistribution condition(HashMap<Integer, Double> evidence) {
		// Create the vector x_2, x_2 is the vector of known values from the evidence
		Matrix x_2 = new Matrix(evidence.keySet().size(), 1);
		// Sorting gives x_2 the same ascending key order as the evidence tail of the permutation,
		// so each value lines up with its mean and covariance entries.
		ArrayList<Integer> sorted = new ArrayList<Integer>(evidence.keySet());
		Collections.sort(sorted);

		int index = 0;
		for (Integer key : sorted) {
			if (key < 0 || key >= covariance.getColumnDimension())
				throw new IllegalArgumentException("Key in evidence does not match gaussian! (Key: " + key + ")");
			x_2.set(index, 0, evidence.get(key));
			index++;
		}
		// No evidence returns a copy and avoids empty mu_2 and sigma_22 blocks.
		if (index == 0) {
			return new MultivariateGaussianDistribution(this);
		}
		// Create the pivot matrix used to maintain the ordering of our linear algebra computations
		int[] permutation = createPermutationMapping(sorted);

		// Permute everything for processing
		Matrix pMeans = getPermutedMatrix(permutation, means);
		// Four variables with evidence on 1 and 3 give the permutation [0,2,1,3] and q = 2, so the
		// top blocks cover variables 0 and 2.
		Matrix pCov = getPermutedMatrix(permutation, covariance);

		// Compute index at which we divide the computations
		int q = permutation.length - evidence.keySet().size();

		// Define mu_1 and mu_2 block matrices
		Matrix mu_1 = pMeans.getMatrix(0, q - 1, 0, 0);
		Matrix mu_2 = pMeans.getMatrix(q, permutation.length - 1, 0, 0);

		// Define Sigma_ij block matrices:
		// Top left
		Matrix sigma_11 = pCov.getMatrix(0, q - 1, 0, q - 1);
		// Top right
		Matrix sigma_12 = pCov.getMatrix(0, q - 1, q, permutation.length - 1);
		// Left Hand Bottom
		Matrix sigma_21 = pCov.getMatrix(q, permutation.length - 1, 0, q - 1);
		// Right Hand Bottom
		Matrix sigma_22 = pCov.getMatrix(q, permutation.length - 1, q, permutation.length - 1);

		// A pseudo-inverse keeps the result defined when the evidence block is singular.
		Matrix inverted_22 = MatrixTools.pinv(sigma_22);
		Matrix conditionedMu;
		try {
			// Computes mu_1 + Σ12 Σ22⁺ (x_2 − mu_2). The remaining variables keep their ascending
			// original order in the result.
			conditionedMu = mu_1.plus(sigma_12.times(inverted_22).times(x_2.minus(mu_2)));
		} catch (NullPointerException e) {
			System.out.println(mu_1);
			System.out.println(mu_2);
			System.out.println(sigma_12);
			System.out.println(inverted_22);
			System.out.println(x_2);
			throw e;
		}
		// The Schur complement does not depend on the observed values.
		Matrix conditionedSigma = sigma_11.minus(sigma_12.times(inverted_22).times(sigma_21));
		return new MultivariateGaussianDistribution(conditionedMu, conditionedSigma);
	}

	/**
	 * Lists the non-evidence indices in ascending order, then the keys in their given order.
	 */
	private int[] createPermutationMapping(List<Integer> keys) {
		int[] permutation = new int[covariance.getColumnDimension()];
		int index = 0;
		for (int i = 0; i < covariance.getColumnDimension(); i++) {
			if (!keys.contains(i)) {
				permutation[index] = i;
				index++;
			}
		}
		for (int key : keys) {
			permutation[index] = key;
			index++;
		}
		return permutation;
	}

	/**
	 * Entry (r,c) becomes target(permutation[r], permutation[c]). Indices beyond the target's size
	 * are skipped, so [0,2,1,3] applied to a 4×1 vector keeps only column 0 and reorders its rows
	 * to 0,2,1,3.
	 */
	public static Matrix getPermutedMatrix(int[] permutation, Matrix target) {
		double[][] permuted = new double[target.getRowDimension()][target.getColumnDimension()];
		int row = 0;
		int col = 0;
		for (int p_row : permutation) {
			if (row >= target.getRowDimension() || !(p_row < target.getRowDimension()))
				continue; // This permutation doesn't match partial matrix
			for (int p_col : permutation) {
				if (col >= target.getColumnDimension() || !(p_col < target.getColumnDimension()))
					continue; // This permutation doesn't match partial matrix
				permuted[row][col] = target.get(p_row, p_col);
				col++;
			}
			row++;
			col = 0;
		}
		return new Matrix(permuted);
	}

	private boolean meanAndCovarianceValid() {
		// Must be m x 1
		if (means.getColumnDimension() > 1)
			return false;
		// Must be n x n
		if (covariance.getColumnDimension() != covariance.getRowDimension())
			return false;
		// Covariance must be n x n where n is the length of the mean vector
		if (covariance.getRowDimension() != means.getRowDimension())
			return false;
		// Could be null, so only check if not null
		if (precision != null) {
			// Must be square
			if (precision.getColumnDimension() != precision.getRowDimension())
				return false;
			// Must be the same size as covariance
			if (precision.getColumnDimension() != covariance.getColumnDimension())
				return false;
		}

		return true;
	}

	@Override
	public String toString() {
		String outstr = "";
		DecimalFormat formatter = new DecimalFormat("000.0000");
		for (int i = 0; i < covariance.getRowDimension(); i++) {
			// Prefixes the middle row (row 1 of 3) with N and prints values such as 1.5 as
			// 001.5000. The last row gets no closing parenthesis.
			if (i == covariance.getRowDimension() / 2) {
				outstr += "N";
			} else {
				outstr += " ";
			}
			outstr += "(" + formatter.format(means.get(i, 0)) + "|";
			for (int j = 0; j < covariance.getColumnDimension(); j++) {
				outstr += formatter.format(covariance.get(i, j));
				if (j < covariance.getColumnDimension() - 1) {
					outstr += ",";
				}
			}
			if (i != covariance.getRowDimension() - 1) {
				outstr += ")\n";
			}
		}
		return outstr;
	}

	/**
	 * A NaN pseudo-determinant is recomputed on each call, since NaN also marks the cache as
	 * empty.
	 */
	private double getCovDeterminant() {
		if (Double.isNaN(determinant)) {
			determinant = MatrixTools.pseudoDet(covariance);
		}
		return determinant;
	}

	/**
	 * Computes (2π)^(-k/2) · det^(-1/2) · exp(-½ dᵀPd), where d is the record minus the means. The
	 * record matrix acts as a 1×n row.
	 */
	public Double getLikelihood(BayesDatabase record) {
		double part2 = Math.pow(getCovDeterminant(), -0.5);
		// This is for degenerate distributions
		if (Double.isInfinite(part2) || Double.isNaN(part2) || part2 == 0) {
			// A zero or negative determinant makes part2 infinite or NaN and leads here.
			return degerateLikelihood(record);
		}
		int k = record.getNumberOfAttributes();
		double part1 = Math.exp(-0.5 * k * Math.log(2 * Math.PI));
		Matrix deviation = record.getMatrix().transpose().minus(means);
		double part3 = Math.exp(-0.5 * deviation.transpose().times(getPrecision()).times(deviation).get(0, 0));
		return part1 * part2 * part3;
	}

	/**
	 * Uses the rank in place of the dimension and the absolute pseudo-determinant, caching
	 * ((2π)^rank · |pdet|)^(-1/2).
	 */
	private double degerateLikelihood(BayesDatabase record) {
		int rank = covariance.rank();
		if (Double.isNaN(partialLikelihood)) {
			double pdet = Math.abs(getCovDeterminant());
			partialLikelihood = Math.pow(2 * Math.PI, rank) * pdet;
			partialLikelihood = Math.pow(partialLikelihood, -0.5);
		}
		double result = partialLikelihood;
		// The row-shaped record minus the transposed means is already dᵀ, so the product is 1×1.
		Matrix recordCov = record.getMatrix().minus(means.transpose()).times(getPrecision())
				.times(record.getMatrix().transpose().minus(means));
		double power = -0.5 * recordCov.get(0, 0);
		result *= Math.pow(Math.E, power);
		if (Double.isInfinite(result))
			System.out.println("!!");
		return result;
	}

	/**
	 * Two variables give [m0,m1;c00,c01,c10,c11], with the covariance written row by row.
	 */
	public String toFlattenedString() {
		String out = "[";
		for(int i=0; i<means.getRowDimension(); i++) {
			out += means.get(i,0);
			if(i!=(means.getRowDimension()-1)) out+=",";
		}
		out += ";";
		for(int i=0; i<covariance.getRowDimension(); i++) {
			for(int j=0; j<covariance.getColumnDimension(); j++) {
				out += covariance.get(i,j);
				if(j<(covariance.getColumnDimension()-1)) out+=",";
			}
			if(i<(covariance.getRowDimension()-1)) out+=",";
		}
		out += "]";
		return out;
	}
}
