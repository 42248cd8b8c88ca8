/*
 * Groups a data record, two Gaussian models and a likelihood as public fields.
 */
package sebn.distributions;

import sebn.BayesDatabase;

public class SpatialModel {
	
	public BayesDatabase data; 
	public MultivariateGaussianDistribution univariate;
	public MultivariateGaussianDistribution conditioned; 
	public double likelihood;
	
}
