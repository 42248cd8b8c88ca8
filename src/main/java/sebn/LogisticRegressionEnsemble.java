package sebn;

import Jama.LUDecomposition;
import Jama.Matrix;

import java.io.Serializable;
import java.util.ArrayList;

import sebn.statistics.StatisticalTools;
import sebn.structure.StructurePrior;

import utilities.GeneralUtilities;

public class LogisticRegressionEnsemble extends Predictor implements Serializable {
	
	EnsembledNetwork ensemble;
	
	/**
	 * The first M weights are for the M component ensemble.  The M+1st weight is the offset term.
	 */
	ArrayList<Double> weights;

	// Create an ensemble and train with maximum likelihood
	public LogisticRegressionEnsemble(BayesDatabase data, StructurePrior structurePrior, StatisticalTools tester, int networkCount, int attributesPerNetwork, String className) {
		this.ensemble = new EnsembledNetwork(data, structurePrior, tester, networkCount, attributesPerNetwork, className, 1.00, "FAS");
		// Newton steps stop once the largest weight change is at most 0.1, or after 25 iterations;
		// the boolean result is not checked here, but a failed step throws.
		computeWeights(data, className, 0.1, 25);
		
	}

	@Override
	public ArrayList<Double> getPredictions(BayesDatabase data, String className) {
		
		ArrayList<Double> means=new ArrayList<Double>(data.getNumberOfSamples());
		for(int i=0;i<data.getNumberOfSamples();i++){
			means.add(getPrediction(data.getRecord(i), className));
		}
		return means;
	}


	protected double getPrediction(BayesDatabase data, String targetAttribute) {
		double sum = 0;
		ArrayList<Double> results = ensemble.getIndividualPredictions(data, targetAttribute);
		
		for (int i = 0; i < results.size(); i++) {
			// Weight i scales model i's prediction, and the final weight is the offset, so weights
			// holds one more entry than there are models.
			sum += (results.get(i) * weights.get(i));
		}
		sum += weights.get(weights.size()-1); // offset coefficient
		// This is the logistic function; a sum of 0 gives 0.5.
		return 1/(1+Math.exp(-1 * sum));
	}
	
	/**
	 * This returns a matrix containing the prediction of each model for each of target samples
	 */
	private Matrix generatePredictionMatrix(BayesDatabase data,String targetAttribute){
		Matrix predictions=new Matrix(ensemble.getNumberOfModels(),data.getNumberOfSamples());
		
		for(int i=0;i<ensemble.getNumberOfModels();i++){
			for(int j=0;j<data.getNumberOfSamples();j++){
				predictions.set(i, j, ensemble.getNetworkPrediction(data.getRecord(j), targetAttribute, i));
			}
		}
		
		return predictions;
	
	}
	
	/**
	 * @return false if the iteration limit is reached; a failed regression step, such as one on a
	 *         singular matrix, throws
	 */
	public boolean computeWeights(BayesDatabase data, String className, double threshold, int maxIterations) {
		
		// Initialize weights to the appropriate size
		this.weights = new ArrayList<Double>();
		// The starting weights are random values in [0,1), one per model plus the offset.
		for (int i = 0; i < ensemble.getNumberOfModels()+1; i++) {
			weights.add(GeneralUtilities.rand.nextDouble());
		}
		
		// Create Y matrix;
		int classIndex = data.getAttributeIndex(className);
		Matrix actual=new Matrix(1, data.getNumberOfSamples());
		double value,cutoff=0.5;
		for(int i=0;i<data.getNumberOfSamples();i++){
			value=data.getRecord(i).getMatrix().get(0, classIndex);
			// Values above 0.5 count as positive; exactly 0.5 becomes 0.
			if(value>cutoff){
				actual.set(0,i,1);
			}
			else{
				actual.set(0,i,0);
			}
		}
		int iteration=0;
		double delta;
		do{
			try{
				delta=regress(data, className, actual);
			}
			catch(RuntimeException e){
				System.out.println("Singular matrix, ending regression");
				throw e;
			}
			iteration++;
		}while(delta>threshold && iteration<maxIterations);

		// Hitting maxIterations returns false even when the final step fell below the threshold.
		return iteration<maxIterations;

	}
	
	/**
	 * This performs an iteration of logistic regression
	 */
	private double regress(BayesDatabase data,String className,Matrix actual){
		int N=data.getNumberOfSamples();
		int M=weights.size();
		Matrix regression=new Matrix(N,M);
		Matrix hessian=new Matrix(M,M);
		Matrix gradient=new Matrix(M,1);
		double[] errors=new double[N];
		// R is a dense N by N matrix, so memory grows with the square of the samples; 10,000
		// samples need 10^8 doubles.
		Matrix R = new Matrix(N,N);

		Matrix inputs=generatePredictionMatrix(data, className);
		ArrayList<Double>predicted = getPredictions(data, className);
		
		double probability,target;
		for(int i=0;i<N;i++){
			probability=predicted.get(i);
			target=actual.get(0, i);
			errors[i]=probability-target;
			// Diagonal entries p(1-p) are the logistic variance weights; when predictions near 0
			// or 1 they shrink toward zero and the Hessian can become singular.
			R.set(i,i,probability*(1-probability));
			// Column M-1 is the constant 1 that pairs with the offset weight; the other columns
			// are the models' predictions, transposed from inputs.
			regression.set(i,M-1,1);
			for(int j=0;j<M-1;j++){
				regression.set(i, j, inputs.get(j, i));
			}
		}
		//Hessian of the log-likelihood
		hessian=regression.transpose().times(R).times(regression);
		//Gradient of the log-likelihood
		for(int i=0;i<M;i++){
			for(int j=0;j<N;j++){
				// This accumulates X^T(p - y), the gradient of the negative log-likelihood.
				gradient.set(i,0,gradient.get(i,0)+regression.get(j, i)*errors[j]);
			}
		}
		//Newton step
		LUDecomposition lu=hessian.lu();
		Matrix deltas=lu.solve(gradient);
		
		//Update the weights and track the largest change
		double max_delta=0;
		for(int i=0;i<M;i++){
			if(Math.abs(deltas.get(i,0))>max_delta){
				max_delta=Math.abs(deltas.get(i,0));
			}
			// Subtracting H^-1 g is the Newton update; the largest absolute step is what gets
			// compared to the threshold.
			weights.set(i, weights.get(i)-deltas.get(i,0));
		}
		return max_delta;
	}
}
