/*
 * Builds an ensemble of mixture models for predicting one attribute and combines their outputs per
 * record. The constructor fits each component by expectation maximization on its own bagged sample
 * of the dataset. Prediction then averages the component predictions for each record, weighting
 * each by that component's likelihood of the record.
 */
package sebn;

import java.util.ArrayList;

import sebn.structure.MixtureModel;

/**
 * An ensemble of {@link MixtureModel} objects, each learned from a bagged
 * sample of the data, used as a {@link Predictor}.
 */
public class EnsembledGMM extends Predictor {
  ArrayList<MixtureModel> components;

  public EnsembledGMM(int numberOfComponents, int numberOfAttributes,
      int numberOfGaussians, double minimumWeight, double convergenceThreshold,
      BayesDatabase dataset, String attribute) {
    components = new ArrayList<MixtureModel>();
    for (int i = 0; i < numberOfComponents; i++) {
      // Each call draws a fresh bagged sample, and only its in part is used to fit the model.
      BayesDatabase in = dataset.getBaggedDatabase().in;
      MixtureModel model = MixtureModel.expectationMaximization(numberOfGaussians,
          numberOfAttributes, in, convergenceThreshold, minimumWeight, attribute);
      components.add(model);
    }
  }

  public ArrayList<Double> getPredictions(BayesDatabase dataset, String attribute) {
    ArrayList<Double> result = new ArrayList<Double>(dataset.getNumberOfSamples());
    for (int i = 0; i < dataset.getNumberOfSamples(); i++) {
      BayesDatabase record = dataset.getRecord(i);
      double prediction = 0;
      double density = 0;
      // average the component predictions weighted by each component's likelihood
      for(int j = 0; j < components.size(); j++) {
        MixtureModel current = components.get(j);
        double componentDensity = current.getLikelihood(record, attribute);
        double componentPrediction = current.getPredictions(record, attribute).get(0);
        prediction += componentDensity * componentPrediction;
        density += componentDensity;   
      }
      // Normalizes by the summed likelihoods. For example, densities 0.2 and 0.6 with predictions
      // 10 and 20 give (2 + 12) / 0.8 = 17.5.
      prediction /= density;
      result.add(prediction);
    }
    return result;
  }
}
