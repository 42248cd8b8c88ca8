/*
 * Fits and uses a mixture of multivariate Gaussians in which each component covers its own subset
 * of attribute names. expectationMaximization starts from random responsibilities and random
 * attribute subsets. It then alternates maximization, which rebuilds each component's mean,
 * covariance and mixing weight from the responsibilities, with expectation, which recomputes the
 * responsibilities from the new model. The lists models, weights and modelAttributes are indexed
 * by component and are read by every later call. A fitted model predicts a class attribute by
 * conditioning each component on the other attributes and blending the results by how well each
 * component explains that evidence.
 */
package sebn.structure;

import Jama.Matrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import sebn.BayesDatabase;
import sebn.MatrixTools;
import sebn.Predictor;
import sebn.distributions.MultivariateGaussianDistribution;

import utilities.GeneralUtilities;

public class MixtureModel extends Predictor implements Serializable {

	private static final long serialVersionUID = 1L;
	private ArrayList<MultivariateGaussianDistribution> models;
	private ArrayList<ArrayList<String>> modelAttributes;
	/**
	 * A mixing weight is total responsibility divided by sample count, so the weights sum to 1
	 * only when each sample's responsibilities do; clamping in expectation can push the sum above
	 * 1.
	 */
	private ArrayList<Double> weights;

	public MixtureModel(ArrayList<MultivariateGaussianDistribution> models,
			ArrayList<Double> weights, ArrayList<ArrayList<String>> subsets) {
		this.models = models;
		this.weights = weights;
		this.modelAttributes = subsets;
	}

	/**
	 * Builds responsibilities as one list per component, each holding one value per sample: that
	 * component's weighted likelihood of the record, restricted to its own attributes, divided by
	 * the sum over all components. For example, weighted likelihoods 0.3 and 0.1 give 0.75 and
	 * 0.25.
	 */
	private static ArrayList<ArrayList<Double>> expectation(BayesDatabase data,
			MixtureModel mixtureModel, double min_weight) {
		ArrayList<MultivariateGaussianDistribution> models = mixtureModel.models;
		ArrayList<Double> weights = mixtureModel.weights;
		ArrayList<ArrayList<Double>> result = new ArrayList<ArrayList<Double>>(
				models.size());
		ArrayList<Double> normalizingCache = new ArrayList<Double>();
		ArrayList<ArrayList<Double>> likelihoods = new ArrayList<ArrayList<Double>>();
		for (int i = 0; i < data.getNumberOfSamples(); i++) {
			double normalizing = 0;
			likelihoods.add(new ArrayList<Double>(models.size()));
			for (int k = 0; k < models.size(); k++) {
				BayesDatabase subset = data.getRecord(i)
						.getSubsetDatabaseStrings(
								mixtureModel.modelAttributes.get(k));
				double likelihood = (models.get(k).getLikelihood(subset) * weights
						.get(k));
				normalizing += likelihood;
				likelihoods.get(i).add(likelihood);
			}
			// A sample that no component explains would give 0/0, so a tiny positive constant
			// keeps the division finite; each of its responsibilities becomes 0 and is then raised
			// to min_weight.
			if (normalizing == 0)
				normalizing = 2.2784756311113742e-305;
			normalizingCache.add(normalizing);
		}
		for (int i = 0; i < models.size(); i++) {
			result.add(new ArrayList<Double>());
			for (int j = 0; j < data.getNumberOfSamples(); j++) {
				double weight = likelihoods.get(j).get(i);
				double normalizing = normalizingCache.get(j);
				weight /= normalizing;

				// Clamping keeps every component from losing all its support, but a sample's
				// responsibilities can then sum past 1: 0.95 and 0.05 with min_weight 0.1 become
				// 0.95 and 0.1.
				if (weight < min_weight || Double.isNaN(weight)) {
					if (Double.isNaN(weight))
						System.out.println(".");
					weight = min_weight;
				}

				result.get(result.size() - 1).add(weight);
			}
		}

		return result;
	}

	/**
	 * Each component's count is the sum of its responsibilities. Its mean is the
	 * responsibility-weighted sum of records and its covariance the weighted sum of outer products
	 * of deviations, each divided by that count.
	 */
	private static MixtureModel maximization(BayesDatabase data,
			ArrayList<ArrayList<Double>> weights,
			ArrayList<ArrayList<String>> subsets) {

		ArrayList<Double> counts = new ArrayList<Double>();
		double summedcounts = 0;
		for (ArrayList<Double> model : weights) {
			double count = 0;
			for (Double d : model)
				count += d;
			counts.add(count);
			summedcounts += count;
		}

		ArrayList<Matrix> means = new ArrayList<Matrix>();
		for (int i = 0; i < weights.size(); i++) {
			Matrix mean = new Matrix(1, data.getNumberOfAttributes());
			for (int j = 0; j < data.getNumberOfSamples(); j++) {
				mean = mean.plus(data.getRecord(j).getMatrix()
						.times(weights.get(i).get(j)));
			}
			mean = mean.times(1 / counts.get(i));
			int[] kept = data.getAttributeIndicesString(subsets.get(i));
			// The mean is summed over every attribute in the database and only then cut down to
			// the component's columns, so its order follows the indices returned for the
			// component's names.
			mean = mean.getMatrix(0, 0, kept);
			means.add(mean);
		}

		ArrayList<Matrix> covariances = new ArrayList<Matrix>();
		for (int i = 0; i < weights.size(); i++) {
			int[] kept = data.getAttributeIndicesString(subsets.get(i));
			Matrix cov = new Matrix(kept.length, kept.length);
			for (int j = 0; j < data.getNumberOfSamples(); j++) {
				Matrix difference = data.getRecord(j).getMatrix()
						.getMatrix(0, 0, kept).minus(means.get(i));
				cov = cov.plus(difference.transpose().times(difference)
						.times(weights.get(i).get(j)));
			}
			cov = cov.times(1 / counts.get(i));

			// diversity prior
			double alpha = 0.01;
			Matrix gamma = Matrix.identity(kept.length, kept.length);
			// Computes 0.99*cov + 0.01*I, adding 0.01 to every diagonal entry of the scaled
			// estimate, so a singular estimate, such as one from a component with very little
			// data, still becomes invertible.
			cov = cov.times((1 - alpha)).plus(gamma.times(alpha));

			covariances.add(cov);
		}

		ArrayList<Double> modelWeights = new ArrayList<Double>();
		for (int i = 0; i < weights.size(); i++) {
			if (Double.isNaN(counts.get(i) / data.getNumberOfSamples()))
				System.out.println("fff");
			// The mixing weight is the component's share of the samples; for example, a count of
			// 30 over 120 samples gives 0.25.
			modelWeights.add(counts.get(i) / data.getNumberOfSamples());
		}

		ArrayList<MultivariateGaussianDistribution> result = new ArrayList<MultivariateGaussianDistribution>();
		for (int i = 0; i < weights.size(); i++) {
			result.add(new MultivariateGaussianDistribution(means.get(i)
					.transpose(), covariances.get(i)));
		}

		return new MixtureModel(result, modelWeights, subsets);
	}

	/**
	 * Builds k rows of n uniform random values and divides each column by its sum, so each
	 * sample's k starting responsibilities sum to 1; for example, draws 0.2 and 0.6 become 0.25
	 * and 0.75.
	 */
	private static ArrayList<ArrayList<Double>> getRandomWeights(int k, int n) {
		ArrayList<ArrayList<Double>> weights = new ArrayList<ArrayList<Double>>(
				k);
		ArrayList<Double> sums = new ArrayList<Double>(n);
		for (int i = 0; i < n; i++) {
			sums.add(0.0);
		}

		for (int i = 0; i < k; i++) {
			ArrayList<Double> weightarray = new ArrayList<Double>(n);
			for (int j = 0; j < n; j++) {
				double value = GeneralUtilities.rand.nextDouble();
				weightarray.add(value);
				sums.set(j, sums.get(j) + value);
			}
			weights.add(weightarray);
		}

		for (int i = 0; i < k; i++) {
			for (int j = 0; j < n; j++) {
				weights.get(i).set(j, weights.get(i).get(j) / sums.get(j));
			}
		}

		return weights;
	}

	/**
	 * Stops after 50 rounds or once no component mean moves more than delta. The first round
	 * always keeps a change of 1, so a delta of 1 or more means the loop never runs and null is
	 * returned.
	 */
	public static MixtureModel expectationMaximization(int k,
			int numAttributes, BayesDatabase data, double delta,
			double minWeight, String className) {
		if (numAttributes < 2)
			throw new IllegalArgumentException("num attributes too small");

		System.out.println("EM");
		ArrayList<ArrayList<Double>> weights = getRandomWeights(k,
				data.getNumberOfSamples());
		ArrayList<ArrayList<String>> subsets = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < k; i++) {
			ArrayList<String> attr = new ArrayList<String>(data.getAttributes());
			// Drops random names until numAttributes remain, never dropping className, so
			// className stays in every subset that contains it.
			while (attr.size() > numAttributes) {
				int choice = GeneralUtilities.rand.nextInt(attr.size());
				if (attr.get(choice).equals(className))
					continue;
				attr.remove(choice);
			}
			subsets.add(attr);
		}

		MixtureModel model = null, oldModel = null;

		double change = 1;
		for (int iterations = 0; change > delta && iterations < 50; iterations++) {
			oldModel = model;

			// Maximization comes first because the starting point is a set of responsibilities,
			// not a model.
			model = maximization(data, weights, subsets);
			weights = expectation(data, model, minWeight);
			for (int i = 0; i < model.models.size(); i++) {
				for (int j = i + 1; j < model.models.size(); j++) {
					// When two component means match under MatrixTools.equalMatrices, with
					// minWeight as the tolerance argument, component i is moved to the mean of a
					// 1% subsample of the data over its attributes and keeps its covariance; the
					// change measured below uses the moved mean.
					if (MatrixTools.equalMatrices(model.models.get(i)
							.getMeans(), model.models.get(j).getMeans(),
							minWeight)) {
						// means are the same, split
						BayesDatabase componentData = data.getSubsetDatabaseStrings(model.modelAttributes.get(i));
						Matrix mean = componentData.getSubsampledDatabase(0.01).getMeanVector();
						model.models.set(i, new MultivariateGaussianDistribution(
								mean.transpose(), model.models.get(i)
										.getCovariance()));
					}
				}
			}

			if (oldModel != null)
				change = oldModel.getDelta(model);

			System.out.println(change);
		}
		return model;
	}

	/**
	 * Returns the largest absolute difference between matching mean entries of the two models; for
	 * example, means (1,2) and (1.5,1.9) give 0.5. Both models need the same components and
	 * dimensions.
	 */
	private double getDelta(MixtureModel model) {
		double result = 0;
		for (int i = 0; i < models.size(); i++) {
			MultivariateGaussianDistribution dist = getModel(i);
			for (int j = 0; j < dist.getMeans().getRowDimension(); j++) {
				double delta = Math.abs(dist.getMeans().get(j, 0)
						- model.getModel(i).getMeans().get(j, 0));
				if (delta > result)
					result = delta;
			}
		}
		return result;
	}

	public MultivariateGaussianDistribution getModel(int i) {
		return models.get(i);
	}

	public double getModelWeight(int i) {
		return weights.get(i);
	}

	/**
	 * For a single record, each component is conditioned on the record's other attributes and
	 * entry (0,0) of the conditioned mean is its estimate. Estimates are blended with weights
	 * equal to mixing weight times the likelihood of the evidence. For example, weights 0.5 and
	 * 0.5, likelihoods 0.2 and 0.6 and estimates 1 and 3 give (0.1*1+0.3*3)/0.4 = 2.5.
	 */
	public double getLikelihoodWeightedPrediction(BayesDatabase data,
			String className) {
		double mean = 0;
		HashMap<Integer, Double> evidence = new HashMap<Integer, Double>();
		double sum = 0;
		for (int i = 0; i < models.size(); i++) {
			ArrayList<String> keptNames = modelAttributes.get(i);
			BayesDatabase sampled = data.getSubsetDatabaseStrings(keptNames);
			// The stored attribute list is edited in place: className is removed here and appended
			// again at the end of the loop, so when present it ends up last.
			keptNames.remove(className);
			// Indices come from the component's own subset database, so evidence keys are
			// positions among the component's attributes.
			int[] keep = sampled.getAttributeIndicesString(keptNames);
			evidence.clear();
			for (int j = 0; j < keptNames.size(); j++) {
				evidence.put(keep[j], sampled.getMatrix().get(0, keep[j]));
			}
			MultivariateGaussianDistribution dist = models.get(i);

			dist = dist.condition(evidence);
			double current = dist.getMeans().get(0, 0);

			dist = models.get(i).marginalize(
					sampled.getAttributeIndicesString(keptNames));
			sampled = data.getSubsetDatabaseStrings(keptNames);
			double weight = dist.getLikelihood(sampled);
			sum += weight * weights.get(i);
			mean += current * weight * weights.get(i);
			keptNames.add(className);
		}
		// If every weighted likelihood is zero, the quotient is 0/0 and the prediction falls back
		// to 0.
		if (Double.isNaN(mean / sum))
			return 0;
		return mean / sum;
	}

	@Override
	public ArrayList<Double> getPredictions(BayesDatabase data, String className) {
		ArrayList<Double> means = new ArrayList<Double>(data.getNumberOfSamples());

		for (int i = 0; i < data.getNumberOfSamples(); i++) {
			if (i % 200 == 0)
				System.out.println(data.getNumberOfSamples() + "," + i);

			means.add(getLikelihoodWeightedPrediction(data.getRecord(i), className));
		}
		return means;
	}

	@Override
	public String toString() {
		String out = "";
		for (int i = 0; i < models.size(); i++) {
			out += weights.get(i) + ":\n" + models.get(i) + "\n";
		}
		return out;
	}

	/**
	 * Sums, over all components, the mixing weight times the likelihood of the record's non-class
	 * attributes under the component marginalized onto them. The attribute list is copied first,
	 * so the stored names stay untouched.
	 */
	public double getLikelihood(BayesDatabase record, String className) {
		if (record.getNumberOfSamples() != 1)
			throw new IllegalArgumentException(
					"Record given to getLikelihood must have 1 element!");
		double likelihood = 0;
		for (int i = 0; i < models.size(); i++) {
			ArrayList<String> attr = new ArrayList<String>(
					modelAttributes.get(i));
			attr.remove(className);
			MultivariateGaussianDistribution dist = models.get(i).marginalize(
					record.getSubsetDatabaseStrings(modelAttributes.get(i))
							.getAttributeIndicesString(attr));
			double componentLikelihood = dist.getLikelihood(record.getSubsetDatabaseStrings(attr));
			likelihood += weights.get(i) * componentLikelihood;
			System.out.println(likelihood + "," + componentLikelihood);
		}

		if (Double.isInfinite(likelihood) || Double.isNaN(likelihood))
			throw new RuntimeException();
		return likelihood;

	}
}
