package sebn;

/**
 * Interface used to generate a <code>Predictor</code> given a database and target variable name
 *
 *
 */
public interface PredictorFactory {
	/**
	 * Generates a predictor
	 * @param data the database from which to generate the predictor
	 * @param target the target variable for prediction
	 * @return a <code>Predictor</code> that predicts the given variable
	 */
	public Predictor createPredictor(BayesDatabase data, String target);
}
