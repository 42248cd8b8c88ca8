package utilities;

import Jama.Matrix;

/**
 * A set of static functions to do statistics for the generator.
 *
 */
public class Statistics {
	

	/**
	 * Returns the incomplete gamma function P(a,x),
	 * evaluated by its series representation for x < a+1
	 * and by its continued fraction otherwise.
	 * @param a the a value
	 * @param x the x value
	 * @return the incomplete gamma function 
	 * @throws StatisticsException 
	 */
	public static double gammaIncomplete(double a, double x) throws StatisticsException {
		double result = 0;
		double gammaSerEpsilon = 3.0e-07;
		double gammaSerItMax = 1000;
		// x = 0 returns before gammaLn is called; a must be positive because the series divides by
		// a.
		if( x < 0 || a <= 0) {
			throw new StatisticsException("Invalid arguments in routine gammaIncomplete.");
		} else if(x==0) {
			return 0;
		} else {
			double gln = gammaLn(a);
			
			// Both branches stop once the relative step falls below 3e-7, and throw after 1000
			// iterations.
			if(x< (a+1.0)) {
				//Use the series representation
				double ap = a;
				double sum = 1.0/a;
				double del = sum;
				for(int n = 1; n<= gammaSerItMax; n++) {
					++ap;
					del *= x/ap;
					sum +=del;
					if(Math.abs(del) < (Math.abs(sum)*gammaSerEpsilon)) {
						// The prefactor e^-x * x^a / Gamma(a) is formed in log space so large a or
						// x do not overflow.
						result = sum * Math.exp(-x + a*Math.log(x) - gln);
						return result;
					}
				}
				
				throw new StatisticsException("Series didn't converge: Either a is too large, or ITMAX is too small.");
			} else {
				double gammaContFractEpsilon = 3.0e-7;
				double gammaContFractFpMin = 1.0e-30;
				int gammaContFractItMax = 1000;
				double b = x+1.0-a;
				// The tiny floor stands in for near-zero c and d, so the continued fraction never
				// divides by zero.
				double c = 1.0 / gammaContFractFpMin;
				double d = 1.0/b;
				double h = d;
				int i;

				for(i=1; i<=gammaContFractItMax; i++) {
					double an = -i*(i-a);
					b += 2.0;
					d = an*d+b;
					if(Math.abs(d) < gammaContFractFpMin) {
						d = gammaContFractFpMin;
					}
					c = b + an/c;
					if(Math.abs(c) < gammaContFractFpMin) {
						c = gammaContFractFpMin;
					}
					d = 1.0/d;
					double del = d*c;
					h *= del;
					if(Math.abs(del - 1.0) < gammaContFractEpsilon) {
						break;
					}

				}
				// i only exceeds the limit when the loop ended without reaching the break.
				if (i> gammaContFractItMax) {
					 throw new StatisticsException("Continued Fraction didn't converge: Either a is too large, or ITMAX is too small.");
				}
				result = Math.exp(-x + a*Math.log(x) - (gln)) * h;
				// The continued fraction yields the upper tail Q, so P = 1 - Q.
				return 1.0 - result;
			}

		}		
	}

	/**
	 * A function to compute the natural log of a gamma function
	 * @param xx The argument of the gamma function
	 * @return the natural log of the gamma function at xx
	 */
	public static double gammaLn(double xx) {  
		double x, y, tmp, ser;
		double[] cof = new double[] {
			76.18009172947146,
			-86.50532032941678,
			24.01409824083091,
			-1.231739572450155,  
		 	0.1208650973866179e-2,
		 	-0.5395239384953e-5};
		  
		// y is advanced once per coefficient while x keeps the original argument.
		y = x=xx;
		tmp = x + 5.5;
		tmp -= (x + 0.5) * Math.log(tmp);
		ser = 1.000000000190015;
		for (int j = 0; j <= 5; j++) {
			ser += cof[j] / (++y);
		}
		return -tmp + Math.log(2.5066282746310007 * ser / x);
	}

	public static double gamma(double xx) {
		return Math.exp(gammaLn(xx));
	}
	/**
	 * Compute n choose k as a product of k ratios, rounded to the nearest integer
	 */
	public static int choose(int n, int k) { 
		if (k >= 0 && k <= n) {
			double ntok = 1;
			for (int t = 1; t <= k; t++) {
				// After step t the product equals C(n-k+t, t), a whole number, and rounding
				// absorbs floating error: choose(5,2) = 4/1 * 5/2 = 10.
				ntok *= (n-k+t) / (t*1.0);
			}
			return (int) Math.round(ntok);
		} else {
			throw new IllegalArgumentException("Bad arguments to choose: "+n+" choose "+k);
		}
	}
	
	/**
	 * Get the p value from the chi2 test
	 * @param x the chi2 score
	 * @param dof the degrees of freedom
	 * @return the p value
	 * @throws StatisticsException
	 */
	public static double chiSquareP(double x, int dof) throws StatisticsException {
		double result = 1;
		
		// Zero degrees of freedom or a zero score gives p = 1; a negative score is taken as its
		// absolute value.
		if(dof == 0) {
			return result;
		} else if(x == 0) {
			return result;
		} else if(x < 0) {
			x *= -1;//in case someone gives a negative number
		} 

		try {
			// p = 1 - P(dof/2, x/2): with dof 2 and x = 5.99, P = 1 - e^-2.995 = 0.95, so p =
			// 0.05.
			result = 1.0 - gammaIncomplete(dof * 0.5, x * 0.5);
		} catch (StatisticsException e) {
			throw new StatisticsException("Error in chiSquareP: "+e+"  x="+x+",dof="+dof);
		}
		return result;
	}
	
	/**
	 * Pearson correlation from raw sums: (n*Sxy - Sx*Sy) / (sqrt(n*Sxx - Sx^2) * sqrt(n*Syy -
	 * Sy^2)). x = (1,2,3), y = (2,4,6) gives 12/12 = 1. A constant column makes the denominator 0.
	 */
	public static double computeCorrelation(Matrix x, Matrix y) {
		if((x.getColumnDimension() != 1) || (y.getColumnDimension() != 1) || (x.getRowDimension()!= y.getRowDimension())) {
			throw new IllegalArgumentException("Bad matrix sizes given to computeCorrelationMatrices must "
					+"have only one column and the same number of rows. Given "+x.getRowDimension()+","+x.getColumnDimension()+";"+y.getRowDimension()+","+y.getColumnDimension());
		}
		
		double numerator = 0;
		double denominator = 0;
		
		// For single-column matrices, x transposed times y is a 1x1 matrix holding the sum of x*y.
		numerator += x.transpose().times(y).get(0,0);

		numerator *= x.getRowDimension();
		
		double xsum = 0.0;
		double ysum = 0.0;
		
		for(int i = 0; i < x.getRowDimension(); i++) {
			xsum += x.get(i,0);
			ysum += y.get(i,0);
		}
		
		numerator -= xsum * ysum;
		
		double x_term = 0;
		double y_term = 0;
		
		for(int i = 0; i < x.getRowDimension(); i++) {
			x_term += Math.pow(x.get(i,0),2);
			y_term += Math.pow(y.get(i,0),2);
		}
		
		x_term *= x.getRowDimension();
		y_term *= x.getRowDimension();
		
		x_term -= Math.pow(xsum,2);
		y_term -= Math.pow(ysum,2);
		
		denominator = Math.sqrt(x_term) * Math.sqrt(y_term);
		
		return numerator/denominator;
	}
	
	
}
