package sebn;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

/**
 * Matrix operations that tolerate singular and rank-deficient matrices.
 */
public class MatrixTools {

	/**
	 * @return the singular values of A that Jama's rank() counts as non-zero are those above this
	 */
	private static double tolerance(Matrix A, double largestSingularValue) {
		return Math.max(A.getRowDimension(), A.getColumnDimension()) * largestSingularValue
				* Math.pow(2.0, -52.0);
	}

	/**
	 * The Moore-Penrose pseudo-inverse.
	 */
	public static Matrix pinv(Matrix A) {
		if (A.getRowDimension() < A.getColumnDimension()) {
			return pinv(A.transpose()).transpose();
		}
		SingularValueDecomposition svd = A.svd();
		double[] s = svd.getSingularValues();
		double tol = tolerance(A, s.length > 0 ? s[0] : 0);
		Matrix sInv = new Matrix(s.length, s.length);
		for (int i = 0; i < s.length; i++) {
			if (s[i] > tol) {
				sInv.set(i, i, 1.0 / s[i]);
			}
		}
		return svd.getV().times(sInv).times(svd.getU().transpose());
	}

	/**
	 * The minimum-norm least-squares solution of A X = B.
	 */
	public static Matrix pseudoSolve(Matrix A, Matrix B) {
		return pinv(A).times(B);
	}

	/**
	 * The pseudo-determinant: the product of the non-zero singular values.
	 */
	public static double pseudoDet(Matrix A) {
		double[] s = A.svd().getSingularValues();
		double tol = tolerance(A, s.length > 0 ? s[0] : 0);
		double det = 1;
		for (double value : s) {
			if (value > tol) {
				det *= value;
			}
		}
		return det;
	}

	/**
	 * @return (X'X + lambda)^-1 X'y
	 */
	public static Matrix ridgeRegression(Matrix X, Matrix y, Matrix lambda) {
		Matrix Xt = X.transpose();
		return pinv(Xt.times(X).plus(lambda)).times(Xt).times(y);
	}

	/**
	 * @return true when the shapes match and no entry differs by more than tolerance
	 */
	public static boolean equalMatrices(Matrix A, Matrix B, double tolerance) {
		if (A.getRowDimension() != B.getRowDimension()
				|| A.getColumnDimension() != B.getColumnDimension()) {
			return false;
		}
		for (int i = 0; i < A.getRowDimension(); i++) {
			for (int j = 0; j < A.getColumnDimension(); j++) {
				if (Math.abs(A.get(i, j) - B.get(i, j)) > tolerance) {
					return false;
				}
			}
		}
		return true;
	}
}
