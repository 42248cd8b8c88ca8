package sebn;

import Jama.Matrix;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

import sebn.distributions.MultivariateGaussianDistribution;
import sebn.distributions.SpatialModel;
import sebn.statistics.StatisticalTools;
import sebn.structure.FastAdjacencySearch;
import sebn.structure.HillClimbingSearch;
import sebn.structure.MMHCSearch;
import sebn.structure.StructureInferenceTools;
import sebn.structure.StructurePrior;

import utilities.GeneralUtilities;

/**
 * Contains a set of network regressors, and implements several methods for learning and adjusting weights of those regressors.
 * 
 */
public class EnsembledNetwork extends Predictor implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<BayesianNetwork> networks;
	private ArrayList<ArrayList<String>> networkAttributes;
	private ArrayList<Double> networkWeights;
	private ArrayList<Double> regressionWeights;
	private double ensembleWeight;
	
	private transient ArrayList<BayesDatabase> outOfBag;
	
	/**
	 * Create an ensemble.
	 * @param database
	 * @param structure
	 * @param tester
	 * @param numberOfNetworks
	 * @param numberOfAttributesPerNetwork
	 * @param className
	 * @param subsampledDatabaseSize
	 * @param searchType FAS or MMHC
	 */
	public EnsembledNetwork(BayesDatabase database, StructurePrior structure, StatisticalTools tester,
			int numberOfNetworks, int numberOfAttributesPerNetwork,
			String className, double subsampledDatabaseSize, String searchType) {
		networks = new ArrayList<BayesianNetwork>(numberOfNetworks);
		networkAttributes = new ArrayList<ArrayList<String>>(numberOfNetworks);
		networkWeights = new ArrayList<Double>(numberOfNetworks);
		regressionWeights = new ArrayList<Double>(numberOfNetworks);
		indexMap = new HashMap<Integer, int[]>();
		ensembleWeight = 1;
		for (int i = 0; i < numberOfNetworks; i++) {
			networkWeights.add(1d);
			regressionWeights.add(1d);
		}
		createEnsemble(database, structure, tester, numberOfNetworks,
				numberOfAttributesPerNetwork, className, subsampledDatabaseSize, searchType);
	}
	
	/**
	 * This constructor simply creates the attribute list, and that's it.
	 * Use for sampled networks.
	 * @param database
	 * @param numberOfNetworks
	 * @param numberOfAttributesPerNetwork
	 * @param className
	 */
	public EnsembledNetwork(BayesDatabase database, int numberOfNetworks,
			int numberOfAttributesPerNetwork, String className) {
		networks = new ArrayList<BayesianNetwork>(numberOfNetworks);
		networkAttributes = new ArrayList<ArrayList<String>>(numberOfNetworks);
		indexMap = new HashMap<Integer, int[]>();
		// networkWeights is left unset here. EM assigns it, and getNetworkLikelihood reads it, so
		// networks built this way need EM before likelihood-weighted prediction.
		regressionWeights = new ArrayList<Double>(numberOfNetworks);
		ensembleWeight = 1;
		for (int i = 0; i < numberOfNetworks; i++) {
			regressionWeights.add(1d);
		}
		for (int i = 0; i < numberOfNetworks; i++) {
			ArrayList<String> attributes = database.getAttributes();
			// Attributes are dropped at random, but never the class attribute. If
			// numberOfAttributesPerNetwork is below 1 and the class is an attribute, the loop
			// cannot finish.
			while (attributes.size() > numberOfAttributesPerNetwork) {
				int next = GeneralUtilities.rand.nextInt(attributes.size());
				if (!attributes.get(next).equals(className))
					attributes.remove(next);
			}
			networkAttributes.add(attributes);
		}
	}
	
	private void createEnsemble(BayesDatabase database, StructurePrior structure, StatisticalTools tester,
			int numberOfNetworks, int numberOfAttributesPerNetwork,
			String className, double subsampledDatabaseSize, String searchType) {
		outOfBag = new ArrayList<BayesDatabase>();
		indexMap = new HashMap<Integer, int[]>();
		for (int i = 0; i < numberOfNetworks; i++) {
			System.out.println("on network " + i);
			
			//Bagging, or lack thereof based on subsample size.
			BayesDatabase.BaggedDatabase bag = database.getSubsampledDatabase(subsampledDatabaseSize).getBaggedDatabase();
			BayesDatabase baggedDatabase = bag.in;
			outOfBag.add(bag.out);
			System.out.println("Bag size is " + baggedDatabase.getNumberOfSamples() + "(Out of bag is " + bag.out.getNumberOfSamples() + ")");
			
			//random subspace method
			ArrayList<String> attributes = database.getAttributes();
			// The same rule applies here: the class attribute always survives the random
			// subspace pruning.
			while (attributes.size() > numberOfAttributesPerNetwork) {
				int next = GeneralUtilities.rand.nextInt(attributes.size());
				if (!attributes.get(next).equals(className))
					attributes.remove(next);
			}
			baggedDatabase = baggedDatabase.getSubsetDatabaseStrings(attributes);
			
			NetworkFactory gaussianFactory = new GaussianNetworkFactory(structure, baggedDatabase);
			BayesianNetwork network;
			if (searchType.equals("FAS")) {
				network = FastAdjacencySearch.search(baggedDatabase, gaussianFactory,
				tester, 0.95, 0.05, 0.05);
				// The FAS graph serves as the starting structure for hill climbing.
				network = HillClimbingSearch.search(baggedDatabase, network.getGraph(), gaussianFactory, .5);
			} else if (searchType.equals("MMHC")) {
				network = MMHCSearch.search(baggedDatabase, gaussianFactory,
				tester, 0.95, 0.05, 0.05);
			} else {
				// Networks built for earlier indices stay in the lists when this is thrown.
				throw new RuntimeException("Bad string given to Ensembled Network! Given " + searchType);
			}
			networks.add(network);
			networks.get(networks.size()-1).estimateParameters(baggedDatabase);
			networkAttributes.add(attributes);
		}
	}
	
	/**
	 * This creates and EM-weights an ensemble.
	 * @param database
	 * @param structure
	 * @param tester
	 * @param numberOfNetworks
	 * @param numberOfAttributesPerNetwork
	 * @param className
	 * @param convergenceThreshold
	 * @param minimumWeight no point can have a likeihood less than this over any model
	 * @param searchType FAS or MMHC
	 */
	public static EnsembledNetwork createWithExpectationMaximization(BayesDatabase database, StructurePrior structure, StatisticalTools tester,
			int numberOfNetworks, int numberOfAttributesPerNetwork,
			String className, double convergenceThreshold,
			double minimumWeight, String searchType) {
		EnsembledNetwork ensemble = new EnsembledNetwork(database, structure, tester,
			numberOfNetworks, numberOfAttributesPerNetwork, className, 1, searchType);
		
		ensemble.EM(database, className, convergenceThreshold, minimumWeight, 150);
		// ensembleWeight is reset to 1 after EM, so no validation scaling applies.
		ensemble.ensembleWeight = 1d;
		return ensemble;
	}
	
	/**
	 * This method is not complete.  Creating and EM-weighting the ensemble will not score the best or bootstrap.
	 * The problem is that when you reduce the attribute set, you have no guarantee
	 * that the remaining attributes contain information about the class variable.
	 */
	@Deprecated
	public static EnsembledNetwork createWithExpectationMaximizationNoSearch(BayesDatabase database, StructurePrior structure, StatisticalTools tester,
			int numberOfNetworks, int numberOfAttributesPerNetwork,
			String className, double convergenceThreshold,
			double minimumWeight) {
		EnsembledNetwork ensemble = new EnsembledNetwork(database, numberOfNetworks, numberOfAttributesPerNetwork, className);
		// The constructor's random attribute lists are discarded so that createEnsemble's networks
		// and attributes line up by index.
		ensemble.networks = new ArrayList<BayesianNetwork>(numberOfNetworks);
		ensemble.networkAttributes = new ArrayList<ArrayList<String>>(numberOfNetworks);
		ensemble.createEnsemble(database, structure, tester, numberOfNetworks,
				numberOfAttributesPerNetwork, className, 1, "FAS");
		ensemble.EM(database, className, convergenceThreshold, minimumWeight, 150);
		ensemble.ensembleWeight = 1d;
		return ensemble;
	}
	
	public static EnsembledNetwork createGMM(BayesDatabase database, StructurePrior structure, StatisticalTools tester,
			int numberOfNetworks, int numberOfAttributesPerNetwork,
			String className, double convergenceThreshold,
			double minimumWeight) {
		EnsembledNetwork ensemble = new EnsembledNetwork(database, numberOfNetworks, numberOfAttributesPerNetwork, className);
		
		for (int i = 0; i < numberOfNetworks; i++) {
			System.out.println("network " + i);
			ArrayList<String> attr =  ensemble.networkAttributes.get(i);
			DefaultDirectedGraph<BayesianNode, DefaultEdge> net = StructureInferenceTools.getEmptyGraph(database.getSubsetDatabaseStrings(attr));
			ArrayList<BayesianNode> seen = new ArrayList<BayesianNode>();
			// Each node gets an edge to every node not yet visited. All edges therefore point
			// forward in iteration order, and the graph is a complete DAG with no cycles.
			for (BayesianNode node : net.vertexSet()) {
				seen.add(node);
				for (BayesianNode node2 : net.vertexSet()) {
					if (seen.contains(node2))
						continue;
					net.addEdge(node, node2);
				}
			}
			GaussianNetworkFactory factory = new GaussianNetworkFactory(structure, database.getSubsetDatabaseStrings(attr));
			GaussianNetwork lgn = (GaussianNetwork)factory.createNetwork(new UnmodifiableDirectedGraph<>(net)); 
			lgn.estimateParameters(database.getSubsetDatabaseStrings(attr)); //just to get the parents right
			ensemble.networks.add(lgn);
		}
		ensemble.ensembleWeight = 1d;
		
		// With complete graphs, each network is a full multivariate Gaussian, so EM here fits a
		// Gaussian mixture. It is capped at 30 iterations instead of 150.
		ensemble.EM(database, className, convergenceThreshold, minimumWeight, 30);
		return ensemble;
	}

	public void EM(BayesDatabase database,
			String className, double convergenceThreshold,
			double minimumWeight, int maxIterations) {
		System.out.println("EM!");
		ArrayList<BayesDatabase> weightedReference = new ArrayList<BayesDatabase>(networks.size());
		for (int i = 0; i < networks.size(); i++)
			weightedReference.add(database.getSubsetDatabaseStrings(networkAttributes.get(i)));
		ArrayList<ArrayList<Double>> weights = new ArrayList<ArrayList<Double>>();
		ArrayList<ArrayList<Double>> old = new ArrayList<ArrayList<Double>>();
		// This list replaces any earlier networkWeights, including the all-ones list from the
		// first constructor.
		networkWeights = new ArrayList<Double>();
		
		double modelSum = 0;
		System.out.println("setting up networks");
		for (int i = 0; i < networks.size(); i++) {
			// Mixture weights start random and are normalized to sum to 1 after this loop. For
			// example, 0.2 and 0.6 become 0.25 and 0.75.
			networkWeights.add(GeneralUtilities.rand.nextDouble());
			modelSum += networkWeights.get(networkWeights.size()-1);
			weights.add(new ArrayList<Double>());
			old.add(new ArrayList<Double>());
			double sum = 0;
			for (int j = 0; j < database.getNumberOfSamples(); j++) {
				weights.get(i).add(GeneralUtilities.rand.nextDouble());
				sum += weights.get(i).get(j);
				old.get(i).add(0d);
			}
			// Each network's sample weights are normalized over the samples, not across networks.
			// The first E step replaces them.
			for (int j = 0; j < database.getNumberOfSamples(); j++) {
				weights.get(i).set(j, weights.get(i).get(j) / sum);
			}
		}
		for (int i = 0; i < networkWeights.size(); i++)
			networkWeights.set(i, networkWeights.get(i) / modelSum);
		
		// Starting above the threshold guarantees at least one iteration whenever maxIterations is
		// positive.
		double delta = convergenceThreshold + 1;
		
		for (int count = 0; delta > convergenceThreshold && count < maxIterations; count++) {
			System.out.println(delta);
			// The M step runs first because the data weights begin as random values. Its delta is
			// what decides convergence, and it is computed before the E step refreshes the
			// weights.
			delta = maximization(networkWeights, weightedReference, weights);
			expectation(database, networkWeights, weightedReference, weights, minimumWeight);
		}
	}
	
	private double maximization(ArrayList<Double> modelWeights, ArrayList<BayesDatabase> weightedReference, ArrayList<ArrayList<Double>> dataWeights) {
		double delta = 0;
		for (int i = 0; i < networks.size(); i++) {
			// Every network must be a GaussianNetwork, otherwise this cast throws. The returned
			// delta is the largest parameter change among the networks.
			double change =((GaussianNetwork)networks.get(i)).estimateWeightedParameters(weightedReference.get(i), dataWeights.get(i));
			if (change > delta)
				delta = change;
		}
		return delta;
	}
	
	/**
	 * This is the E step. Each sample's responsibilities are normalized across networks, then
	 * clamped from below. With model weights 0.5/0.5 and likelihoods 0.2 and 0, the
	 * responsibilities become 1 and minimumWeight, so a column can sum to more than 1.
	 */
	private void expectation(BayesDatabase database, ArrayList<Double> modelWeights, ArrayList<BayesDatabase> weightedReference, ArrayList<ArrayList<Double>> dataWeights, double minimumWeight) {
		for (int j = 0; j < database.getNumberOfSamples(); j++) {
			double sum = 0;
			for (int i = 0; i < networks.size(); i++) {
				dataWeights.get(i).set(j, modelWeights.get(i) *
						((GaussianNetwork)networks.get(i)).getJointProbability(weightedReference.get(i)).getLikelihood(weightedReference.get(i).getRecord(j)));
				sum += dataWeights.get(i).get(j);
			}
			for (int i = 0; i < networks.size(); i++) {
				// If every network gives likelihood 0 for this sample, sum is 0 and the weights
				// become NaN.
				dataWeights.get(i).set(j, dataWeights.get(i).get(j) / sum);
				if (dataWeights.get(i).get(j) < minimumWeight)
					dataWeights.get(i).set(j, minimumWeight);
			}
		}
		for (int i = 0; i < networks.size(); i++) {
			double sum = 0;
			for (int j = 0; j < database.getNumberOfSamples(); j++)
				sum += dataWeights.get(i).get(j);
			// The new mixture weight is the mean responsibility of the network over all samples.
			modelWeights.set(i, sum / database.getNumberOfSamples());
		}
	}
	
	/**
	 * Simply outputs the mean of the models, without reweighting.
	 * @param data
	 * @param className
	 * @return
	 */
	public double getAveragePrediction(BayesDatabase data, String className) {
		double mean = 0;
		ArrayList<Double> predictions = getIndividualPredictions(data, className);
		for (Double i : predictions)
			mean += i;
		// The division is by the number of networks, so an empty ensemble gives NaN.
		return mean / networks.size();
	}
	
	/**
	 * Gets all of the predictions from all of the networks, without reweighting or averaging.
	 * @param data
	 * @param className
	 * @return
	 */
	public ArrayList<Double> getIndividualPredictions(BayesDatabase data, String className) {
		ArrayList<Double> results = new ArrayList<Double>();
		for (int i = 0; i <networks.size(); i++) {
			ArrayList<String> attr = networkAttributes.get(i);
			BayesDatabase sampled = data.getSubsetDatabaseStrings(attr);
			results.add(networks.get(i).getPrediction(sampled, className));
		}
		return results;
	}
	
	/**
	 * Reweights based on likeihood of being over each model.  This uses Bayes rule to leverage local relationship
	 * in the variable space to inform the solution; this is to say that models don't get to vote in the average that
	 * have no information about the prediction point in space.  This is different from weighted averaging, which 
	 * takes the same weight vector over the entire space.  This means that points far from any modeled areas get
	 * no weight.
	 * @param data
	 * @param className
	 * @return
	 */
	public double getLikelihoodWeightedPrediction(BayesDatabase data, String className) {
		double mean = 0;
		double sum = 0;
		for (int i = 0; i <networks.size(); i++) {
			double current = getNetworkPrediction(data, className, i);
			double weight = getNetworkLikelihood(data, className, i);
			
			sum += weight;
			// Only the numerator carries regressionWeights. With predictions 2 and 4, likelihoods
			// 1 and 3 and both regression weights 1, the result is (2 + 12) / 4 = 3.5.
			mean += current * weight * regressionWeights.get(i);
		}
		// With no networks, both sums are 0 and the result is NaN.
		return mean / sum;
	}
	
	/**
	 * Gets the raw prediction of an individual network; does not do any reweighting.
	 * @param data
	 * @param className
	 * @param network The index of the network to query.
	 * @return
	 */
	double getNetworkPrediction(BayesDatabase data, String className, int network) {
		// Copying keeps the subset call from touching the stored attribute list.
		ArrayList<String> attr = new ArrayList<String>(networkAttributes.get(network));
		BayesDatabase sampled = data.getSubsetDatabaseStrings(attr);
		return networks.get(network).getPrediction(sampled, className);
	}
	
	/**
	 * Gets the likelihood of a specific point in variable space being described by a specific model.
	 * This is different from standard likelihood in Bayesian networks, which gives you the likelihood
	 * of the points in data-space given the model.  This is instead asking for the likelihood of the point
	 * in the variable space being described by the model.
	 * 
	 * This method gets the likelihood of a specific network.
	 * @param data
	 * @param className
	 * @param network The index of the network.
	 * @return
	 */
	private double getNetworkLikelihood(BayesDatabase data, String className, int network) {
		// Copying keeps the target removal below from touching the stored attribute list.
		ArrayList<String> attr = new ArrayList<String>(networkAttributes.get(network));
		BayesDatabase sampled = data.getSubsetDatabaseStrings(attr);

		attr.remove(className);
		//special for gaussian
		MultivariateGaussianDistribution dist =((GaussianNetwork) networks.get(network)).getJointProbability(sampled);
		// The cache is keyed by network index alone, so the indices computed on the first call are
		// reused for every later record. They are the positions of the non-target attributes
		// within the subset that still holds the target.
		int[] keep = getIndices(network, sampled, attr);
		sampled = data.getSubsetDatabaseStrings(attr); //the class variable isn't needed for the marginalization
		
		// Only the input dimensions are kept, so the likelihood measures how well the point's
		// inputs fit this model, whatever the target value is.
		dist = dist.marginalize(keep);
		double weight = dist.getLikelihood(sampled) * networkWeights.get(network);
		// A zero weight is raised to a tiny positive value. If every network scores zero, the
		// later division by the weight sum still gets a nonzero denominator instead of 0/0.
		if (weight == 0) {weight = 2.2784756311113742E-305;}
		
		if (Double.isInfinite(weight)) {
			System.err.println("Infinite likeilhood; zeroes in the covariance? Network: " + networks.get(network));
			throw new RuntimeException();
		}
		attr.add(className); //should be unchanged
		return weight;
	}
	
	/**
	 * Used to cache the index arrays per network; this is for use when
	 * doing activities that require numerous queries (such as
	 * weighting the network), as these operations take a lot
	 * of time.
	 */
	private HashMap<Integer, int[]> indexMap;
	private int[] getIndices(int network, BayesDatabase data, ArrayList<String> attr) {
		if (!indexMap.containsKey(network))
			indexMap.put(network, data.getAttributeIndicesString(attr));
		return indexMap.get(network);
	}
	
	
	public void adjustWeightsLeastSquares(BayesDatabase trainingData, BayesDatabase validationData, String className, double ridgeRegressionLambda) {
		System.out.println("beginning LSR");
		//prepare data: first, data which is dependant (y), as well as the dependant variables (x).  (y = Ax, basically)
		BayesDatabase truthDatabase = trainingData.getSubsetDatabase(className);
		//this matrix is the "A"; each row is a sample, each column is a model
		Matrix predicted = new Matrix(trainingData.getNumberOfSamples(), networks.size());
		//this matrix is the "y"; each row is a sample
		Matrix truth = new Matrix(truthDatabase.getNumberOfSamples(), 1);
		
		//populate the matricies
		for (int i = 0; i < trainingData.getNumberOfSamples(); i++) {
			// The truth subset has a single column, so column 0 is the target.
			truth.set(i, 0, truthDatabase.getRecord(i).getMatrix().get(0, 0));
			double sum = 0;
			for (int j = 0; j < networks.size(); j++) {
				//grab the network variables
				BayesDatabase record = trainingData.getRecord(i);
				//get the level 1 predictions and weights
				double prediction = getNetworkPrediction(record, className, j);
				double weight = getNetworkLikelihood(record, className, j);
				//we're taking the raw predictions and weighting them by likelihood of each model.  Then, we get the weighted mean
				predicted.set(i, j, prediction*weight);
				//now, we need to norm the rows.
				sum += weight;
			}
			for (int j = 0; j < networks.size(); j++) {
				predicted.set(i, j, predicted.get(i, j) / sum);
				
			}
		}
		
		
		//done with this; lets calculate a vector of weights.  This is the "x" line.
		long time = System.currentTimeMillis();
		// This is ridge regression with lambda times the identity. A lambda of 0 reduces it to
		// ordinary least squares.
		Matrix lsrWeights = MatrixTools.ridgeRegression(predicted, truth,
				Matrix.identity(networks.size(), networks.size()).times(ridgeRegressionLambda));
		Matrix fitted = predicted.times(lsrWeights);
		double error = 0;
		for (int i = 0; i < trainingData.getNumberOfSamples(); i++) {
			error += Math.pow(truth.get(i, 0) - fitted.get(i, 0), 2);
		}
		// This is the training RMSE of the fitted combination. It is later used as the numerator
		// of ensembleWeight.
		error = Math.sqrt(error / trainingData.getNumberOfSamples());
		System.out.println("got weights: " + (System.currentTimeMillis() - time) + " training RMSE is " + error);
		for (int i = 0; i < networks.size(); i++) {
			regressionWeights.set(i, lsrWeights.get(i, 0));
		}
		
		//now, the ensembler has been weighted.  Use the validation error to put a weight on the overall ensemble itself.
		if (validationData != trainingData) {
			double validRMSE = EvaluationTools.evaluate(this, validationData, className);
			// A training RMSE of 0.5 and a validation RMSE of 1.0 give a weight of 0.5, so worse
			// validation lowers the ensemble's weight.
			ensembleWeight = error/validRMSE;
			System.out.println("Validation RMSE " + validRMSE + " gives a weight of " + ensembleWeight);
		}
	}
	
	
	
	
	
	
	/**
	 * Generates an array of average predictions on a Bayes database.
	 * @param database
	 * @param className
	 * @return
	 */
	public ArrayList<Double> getAveragePredictions(BayesDatabase database, String className) {
		ArrayList<Double> means = new ArrayList<Double>(database.getNumberOfSamples());
		for (int j = 0; j < database.getNumberOfSamples(); j++) {
			means.add(getAveragePrediction(database.getRecord(j), className));
		}
		return means;
	}
	
	/**
	 * Generates a set of predictions
	 * with each model's prediction being weighted by the likelihood
	 * of that network being the correct one over the applicable space.
	 * @param database
	 * @param className
	 * @return
	 */
	@Override
	public ArrayList<Double> getPredictions(BayesDatabase database, String className) {
		ArrayList<Double> means = new ArrayList<Double>(database.getNumberOfSamples());
		for (int j = 0; j < database.getNumberOfSamples(); j++) {
			if (j%10000 == 0)
				System.out.println(j);
			means.add(getLikelihoodWeightedPrediction(database.getRecord(j), className));
		}
		return means;
	}
	
	/**
	 * Get the number of networks in this ensemble.
	 * @return
	 */
	public int getNumberOfModels() {
		return networks.size();
	}
	
	/**
	 * Get a specific network in the ensemble.  The output of this method
	 * should NEVER be directly used to create a prediction!  The individual networks should not be used individually;
	 * use the reweighted predictions, and the weights should only be applied through methods in this class.
	 * @param index
	 * @return
	 */
	public BayesianNetwork getNetwork(int index) {return networks.get(index);}
	
	/**
	 * Produces the variable importance measures for each feature.
	 * The database supplied *must* be equal to the one used to generate this!
	 * @return
	 */
	public HashMap<String, Double> variableImportance(String className) {
		
		// outOfBag is transient and is only filled by createEnsemble. It is null after
		// deserialization or after the attribute-only constructor.
		if (outOfBag == null)
			throw new RuntimeException("outOfBag is null! Either this network has not been " +
					"generated yet or it was loaded from file.");
		
		//for keeping track of the SE values
		class VarCounts {
			/**
			 * se is a float, so large sums lose precision before the square root.
			 */
			float se = 0;
			int count = 0;
			public double getRMSE() {return Math.sqrt(se / count);}
		}
		
		//maps from indices to se
		HashMap<String, VarCounts> truth = new HashMap<String, VarCounts>();
		HashMap<String, VarCounts> permuted = new HashMap<String, VarCounts>();
		
		//loop through the networks
		for (int i = 0; i < networks.size(); i++) {
			GaussianNetwork network = (GaussianNetwork) networks.get(i);
			
			//grab and subset the out of bag database
			BayesDatabase bag = outOfBag.get(i);
			bag = bag.getSubsetDatabaseStrings(networkAttributes.get(i));
			
			//loop through each record
			for (int j = 0; j < bag.getNumberOfSamples(); j++) {
				BayesDatabase data = bag.getRecord(j);
				
				for (String attr : networkAttributes.get(i)) {
					//get the key set established
					if (!truth.containsKey(attr)) {
						truth.put(attr, new VarCounts());
						permuted.put(attr, new VarCounts());
					}
					
					//grab the "truth"
					double actual = data.getMatrix().get(0, data.getAttributeIndex(className));
					
					//increase the count for the variable and record the SE for the truth as compared to its predicted values
					VarCounts counter = truth.get(attr);
					counter.count++;
					counter.se += Math.pow(actual - network.getPrediction(data, className), 2); //from standard run

					
					//do the same for the permuted values of the same
					counter = permuted.get(attr);
					counter.count++;
					
					//get the values
					double[][] permutedData = data.getMatrix().getArrayCopy();
					//randomize the specific one we are investigating
					permutedData[0][data.getAttributeIndex(attr)] = bag.getMatrix().get(GeneralUtilities.rand.nextInt(bag.getNumberOfSamples()), bag.getAttributeIndex(attr));
					
					//make it a database, in case that is what the net is expecting
					BayesDatabase permutedDatabase = new BayesDatabase(new Matrix(permutedData), data.getAttributes(), data.getTemporalSignifier());
					
					counter.se += Math.pow(actual - network.getPrediction(permutedDatabase, className), 2); //from permuted run
				}
			}
		}
		
		//get the values of the importances
		HashMap<String, Double> result = new HashMap<String, Double>();
		for (String attr : truth.keySet()) {
			// The importance is the baseline RMSE minus the permuted RMSE. For 1.0 and 1.5 it is
			// -0.5, so more negative means the attribute mattered more.
			result.put(attr, truth.get(attr).getRMSE() - permuted.get(attr).getRMSE());
		}
		
		return result;
	}
	
	/**
	 * Produces the raw variable importance measures for each feature, for distribution analysis.
	 * The database supplied *must* be equal to the one used to generate this!
	 * @return
	 */
	public HashMap<String, ArrayList<Double>> getRawVariableImportance(String className) {

		if (outOfBag == null)
			throw new RuntimeException("outOfBag is null! Either this network has not been " +
					"generated yet or it was loaded from file.");
		
		//maps from indices to se
		HashMap<String, ArrayList<Double>> result = new HashMap<String, ArrayList<Double>>();
		
		//loop through the networks
		for (int i = 0; i < networks.size(); i++) {
			
			//for keeping track of the SE values
			class VarCounts {
				float se = 0;
				int count = 0;
				public double getRMSE() {return Math.sqrt(se / count);}
			}
			
			HashMap<String, VarCounts> truth = new HashMap<String, VarCounts>();
			HashMap<String, VarCounts> permuted = new HashMap<String, VarCounts>();
			
			GaussianNetwork network = (GaussianNetwork) networks.get(i);
			
			//grab and subset the out of bag database
			BayesDatabase bag = outOfBag.get(i);
			bag = bag.getSubsetDatabaseStrings(networkAttributes.get(i));
			
			//loop through each record
			for (int j = 0; j < bag.getNumberOfSamples(); j++) {
				BayesDatabase data = bag.getRecord(j);
				
				for (String attr : networkAttributes.get(i)) {
					//get the key set established
					if (!truth.containsKey(attr)) {
						truth.put(attr, new VarCounts());
						permuted.put(attr, new VarCounts());
					}
					
					//grab the "truth"
					double actual = data.getMatrix().get(0, data.getAttributeIndex(className));
					
					//increase the count for the variable and record the SE for the truth as compared to its predicted values
					VarCounts counter = truth.get(attr);
					counter.count++;
					counter.se += Math.pow(actual - network.getPrediction(data, className), 2); //from standard run

					
					//do the same for the permuted values of the same
					counter = permuted.get(attr);
					counter.count++;
					
					//get the values
					double[][] permutedData = data.getMatrix().getArrayCopy();
					//randomize the specific one we are investigating
					permutedData[0][data.getAttributeIndex(attr)] = bag.getMatrix().get(GeneralUtilities.rand.nextInt(bag.getNumberOfSamples()), bag.getAttributeIndex(attr));
					
					//make it a database, in case that is what the net is expecting
					BayesDatabase permutedDatabase = new BayesDatabase(new Matrix(permutedData), data.getAttributes(), data.getTemporalSignifier());
					
					counter.se += Math.pow(actual - network.getPrediction(permutedDatabase, className), 2); //from permuted run
				}
			}
			
			for (String attr : truth.keySet()) {
				if (!result.containsKey(attr))
					result.put(attr, new ArrayList<Double>());
				result.get(attr).add(truth.get(attr).getRMSE() - permuted.get(attr).getRMSE());
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the two-variable conditioned PDFs of this model, given a test set, such that there
	 * is no interesting information (entropy) in the unneeded variables.  This is used,
	 * among other things, for interpolation.  Using kept variables of lat/lon and the data
	 * of latitude/longitude, the output would be a kernel density estimation of the lat/lon
	 * values near the target.  This can be used for spatial creation of model-based data vectors,
	 * which can be used for comparison to raw data as a means of model verification.  Further, by 
	 * taking different PDFs for different lat/lon pairs against a fixed feature set, comparisons
	 * can be made about the model's interposement
	 * of data samples.
	 * @param test
	 * @param keptVariables the first two are x and y
	 * @return
	 */
	public ArrayList<SpatialModel> getConditionedPDFs(BayesDatabase test, ArrayList<String> keptVariables) {
		//this will contain each model over all the data, then conditioned over the keptvariables
		ArrayList<SpatialModel> spatialModels = new ArrayList<SpatialModel>();
		
		for (int i = 0; i < networks.size(); i++) {
			for (int j = 0; j < test.getNumberOfSamples(); j++) {
				SpatialModel model = new SpatialModel();
				BayesDatabase record = test.getRecord(j);
				
				ArrayList<String> attr = new ArrayList<String>(networkAttributes.get(i));
				BayesDatabase sampled = record.getSubsetDatabaseStrings(attr);
				
				//special for gaussian
				MultivariateGaussianDistribution dist = ((GaussianNetwork) networks.get(i)).getJointProbability(sampled);
				
				//condition over the variables not kept
				HashMap<Integer, Double> evidence = new HashMap<Integer, Double>();
				// The loop runs backwards so that removing index k does not shift entries not yet
				// visited.
				for (int k = attr.size() - 1; k >= 0; k--) {
					if (!keptVariables.contains(attr.get(k))) { //condition
						int index = sampled.getAttributeIndex(attr.get(k));
						evidence.put(index, sampled.getMatrix().get(0, index));
						
						//don't use the information in the models
						attr.remove(k);
					}
				}
				dist = dist.condition(evidence);
				sampled = sampled.getSubsetDatabaseStrings(attr);
				
				//model weight might not be necessary
				double weight = dist.getLikelihood(sampled);
				
				evidence.clear();
				// The first two kept variables (x and y) are found by name in the already-conditioned
				// dist, whose dimensions follow the columns of the kept record.
				for (int k = 0; k < 2; k++) {
					int index = sampled.getAttributeIndex(keptVariables.get(k));
					evidence.put(index, sampled.getMatrix().get(0, index));
				}
				
				model.data = sampled;
				model.univariate = dist.condition(evidence);
				model.conditioned = dist;
				model.likelihood = weight;
				
				spatialModels.add(model);
			}
		}
		
		return spatialModels;
	}
	
	
	/**
	 * Writes the output of getConditionedPDFs in a csv-like format.
	 * @param test
	 * @param keptVariables
	 * @return
	 */
	public String writeConditionedPDFs(BayesDatabase test, ArrayList<String> keptVariables) {
		String outstr = "";
		
		for (SpatialModel model : getConditionedPDFs(test, keptVariables)) {
			outstr += model.data.toFlattenedString() + ",";
			outstr += model.univariate.toFlattenedString() + ",";
			outstr += model.likelihood + ";";
			outstr += model.conditioned.toFlattenedString();
			outstr += System.getProperty("line.separator");
		}
		
		return outstr;
	}
	
	/**
	 * Visualizes this network to .dot format.
	 * Supply a filename base; each network will be printed to
	 * base_0.dot, base_1.dot, etc.  Image formats can be generated from cmdline using
	 * dot -Tpng base_0.dot -o base_0.png;
	 * alternate image types can be selected by setting the extension.  See the Graphviz program
	 * documentation for additional details.
	 * @param outname
	 * @param data
	 * @throws IOException
	 */
	public void toDot(String outname, BayesDatabase data) throws IOException {
		for (int i = 0 ; i < networks.size(); i++) {
			String outfile = outname + "_" + i + ".dot";
			String dot = networks.get(i).toDot(data);
			System.out.println(dot);
			BufferedWriter outputStream = new BufferedWriter(new FileWriter(outfile));
			outputStream.write(dot);
			outputStream.close();
		}
	}

	/**
	 * The result is 1 unless adjustWeightsLeastSquares ran with separate validation data.
	 */
	@Override
	public double getWeight() {
		return ensembleWeight;
	}
}
