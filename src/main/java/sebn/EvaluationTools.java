package sebn;

import Jama.Matrix;

import java.util.ArrayList;

public class EvaluationTools {
	
	
	/**
	 * Used to retrieve the RMSE of a model's predictions against a test dataset.
	 * 
	 * @param model The model to be tested
	 * @param test The Database to test against
	 * @param className Name of attribute to be predicted
	 * @return RMSE of the model on the full test dataset
	 */
	public static double evaluate(Predictor model, BayesDatabase test, String className){
		Matrix expected = test.getSubsetDatabase(className).getMatrix();
		ArrayList<Double> actual = new ArrayList<Double>();
	
		for (int i = 0; i < test.getNumberOfSamples(); i++){
			actual.add(expected.get(i, 0));
		}
		
		ArrayList<Double> predictions = model.getPredictions(test, className);
		
		return computeRMSE(predictions,actual);
	}

	protected static double computeRMSE(ArrayList<Double> predictions, ArrayList<Double> actual) {
		double sse = 0.0;
		
		for (int i = 0; i < predictions.size(); i++){
			sse += Math.pow(actual.get(i)-predictions.get(i),2);
		}
		
		return Math.sqrt(sse/predictions.size());
	}
}
