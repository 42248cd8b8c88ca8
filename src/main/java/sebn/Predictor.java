package sebn;

import java.util.ArrayList;

/**
 * Interface to assist in evaluating predictive models in a finite domain
 * (for testing, cross-validation, etc).
 * 
 *
 */
public abstract class Predictor {
	/**
	 * Generates predictions (no error) for the target variable given the observed
	 * remaining attributes for each observation in the given database.  Only one
	 * target variable may be specified.
	 * @param data the database whose observations should be used for prediction
	 * @param target the name of the target variable to predict
	 * @return an array of predictions, one for each observation
	 */
	public abstract ArrayList<Double> getPredictions(BayesDatabase data, String target);
	
	/**
	 * A predictor should also have a weight - for ensemble methods.  Default
	 * will just be 1.0.
	 * @return the weight for the predictor
	 */
	public double getWeight()
	{
		// Subclasses override this to change their share in an ensemble; returning 1.0 leaves
		// every predictor with equal weight.
		return 1.0;
	}
}
