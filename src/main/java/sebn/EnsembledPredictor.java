package sebn;

import java.io.Serializable;
import java.util.ArrayList;

public class EnsembledPredictor extends Predictor implements Serializable {
	
	private static final long serialVersionUID = 1L;
	ArrayList<Predictor> models;
	
	/**
	 * create a new EnsembledPredictor
	 * 
	 * @param factory PredictorFactory used to construct the base models
	 * @param modelCount number of models to construct
	 * @param data BayesDatabase used to train
	 * @param className name of the class attribute to be predicted
	 */
	public EnsembledPredictor(PredictorFactory factory, int modelCount, BayesDatabase data,
			String className){
		models = new ArrayList<Predictor>(modelCount);
		for (int i = 0; i < modelCount; i++){
			models.add(factory.createPredictor(data,className));
		}
	}
	
	@Override
	public ArrayList<Double> getPredictions(BayesDatabase data, String className)
	{
		ArrayList<Double> predictions = new ArrayList<Double>(data.getNumberOfSamples());
		for (int i = 0; i < data.getNumberOfSamples(); i++){
			BayesDatabase sample = data.getRecord(i);
			
			predictions.add(getSinglePrediction(sample,className));
		}
		
		return predictions;
	}
	
	private double getSinglePrediction(BayesDatabase sample, String className){
		double mean = Double.NaN;
		double normalizing = 0.0;
		
		for (Predictor model: models){
			double prediction = model.getPredictions(sample, className).get(0);
			normalizing += model.getWeight();
			if (Double.isNaN(mean)){
				mean = prediction;
			} else{
				mean += model.getWeight()*(prediction-mean)/(normalizing);
			}
		}
		return mean;
	}
}
