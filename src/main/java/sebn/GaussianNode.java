/*
 * Holds a linear Gaussian conditional distribution for a Bayesian network node: its value is an
 * intercept mean, plus weights times each parent's deviation from that parent's own mean, plus
 * Gaussian noise of fitted variance. estimateParameters gives every sample weight 1 and delegates
 * to estimateParametersWeighted, which solves weighted normal equations and takes the variance
 * from weighted residuals. Parents' distributions must be set first, since their means are read
 * during fitting.
 */
package sebn;

import Jama.Matrix;

import java.text.DecimalFormat;
import java.util.ArrayList;

import sebn.distributions.LinearGaussianDistribution;

public class GaussianNode extends BayesianNode{
	private LinearGaussianDistribution dist;
	
	public GaussianNode(String attributeName,int ID){
		name=attributeName;
		dist=null;
	}
	public void setDistribution(double[] weights,double mean,double variance){
		dist=new LinearGaussianDistribution(weights,mean,variance);
	}
	public LinearGaussianDistribution getDistribution(){
		return dist;
	}
	
	/**
	 * This performs maximum likelihood parameter estimation of a linear Gaussian
	 * 
	 */
	@Override
	public void estimateParameters(BayesDatabase data,ArrayList<BayesianNode>parents){
		// The capacity only presizes the list; the loop adds one 1.0 per sample so weight indices
		// line up with data rows.
		ArrayList<Double>weights=new ArrayList<Double>(data.getNumberOfSamples());
		for(int i=0;i<data.getNumberOfSamples();i++){
			weights.add(1.0);
		}
		this.estimateParametersWeighted(data, parents,weights);
	}
	/**
	 * This performs weighted parameter estimation to fit a linear Gaussian, according to the weights given for all data samples
	 * @param data
	 * @param parents
	 * @param sampleWeights
	 */
	public void estimateParametersWeighted(BayesDatabase data,ArrayList<BayesianNode>parents,ArrayList<Double>sampleWeights){

		// Row k of both matrices is taken as the same sample k, and sampleWeights needs at least
		// one entry per sample.
		Matrix parentVals=data.getSubsetDatabase(parents).getMatrix();
		Matrix thisVals=data.getSubsetDatabase(this).getMatrix();

		//demean parent values
		for(int i=0;i<parents.size();i++){
			Matrix colVals=parentVals.getMatrix(0, parentVals.getRowDimension()-1, i, i);
			// Centring each parent column on that parent's fitted mean makes the fitted intercept
			// the node's own mean; a parent whose distribution is not yet set fails here.
			colVals=colVals.minus(new Matrix(colVals.getRowDimension(),1,((GaussianNode)parents.get(i)).dist.getMean()));
			parentVals.setMatrix(0, parentVals.getRowDimension()-1, i, i, colVals);
		}

		//construct regression matrix
		Matrix regressionMatrix=new Matrix(parentVals.getRowDimension(),parents.size()+1);
		regressionMatrix.setMatrix(0, regressionMatrix.getRowDimension()-1, 0, parents.size()-1, parentVals);
		// The final all-ones column carries the intercept, so the solution has one entry per
		// parent plus one for the mean.
		regressionMatrix.setMatrix(0, regressionMatrix.getRowDimension()-1, parents.size(), parents.size(), new Matrix(regressionMatrix.getRowDimension(),1,1.0));

		Matrix weights=new Matrix(0,1);

		double value;

		// Builds X^T W X with W the diagonal of sample weights; the next block builds X^T W y,
		// completing the weighted normal equations.
		Matrix valueMatrix=new Matrix(parents.size()+1,parents.size()+1);
		for(int i=0;i<parents.size()+1;i++){
			for(int j=0;j<parents.size()+1;j++){
				value=0;
				for(int k=0;k<data.getNumberOfSamples();k++){
					value+=sampleWeights.get(k)*regressionMatrix.get(k, i)*regressionMatrix.get(k, j);
				}
				valueMatrix.set(i, j, value);
			}
		}
		Matrix weightedResponse=new Matrix(parents.size()+1,1);
		for(int i=0;i<parents.size()+1;i++){
			value=0;
			for(int k=0;k<data.getNumberOfSamples();k++){
				value+=sampleWeights.get(k)*regressionMatrix.get(k, i)*thisVals.get(k, 0);
			}
			weightedResponse.set(i, 0, value);
		}
		double weightedSum=0;

		Matrix weightedThisVals = new Matrix(thisVals.getArrayCopy());

		for(int i=0;i<sampleWeights.size();i++){
			weightedSum+=sampleWeights.get(i);
			for(int j=0;j<regressionMatrix.getColumnDimension();j++){
				regressionMatrix.set(i, j, regressionMatrix.get(i, j)*sampleWeights.get(i));
			}
			for(int j=0;j<weightedThisVals.getColumnDimension();j++){
				weightedThisVals.set(i,j,weightedThisVals.get(i,j)*sampleWeights.get(i));
			}
		}
		double mean;
		if(parents.size()>0){	
			//Compute the regression weights
			weights=MatrixTools.pseudoSolve(valueMatrix, weightedResponse);
			//Estimate the mean of the Gaussian component
			mean=weights.get(weights.getRowDimension()-1,0);
			weights=weights.getMatrix(0, weights.getRowDimension()-2,0, 0);

		}
		else{
			// With no parents the mean is a plain weighted average, e.g. values 2 and 4 with
			// weights 1 and 3 give (2+12)/4 = 3.5; a zero weight total divides by zero.
			mean=0;
			for(int i=0;i<weightedThisVals.getRowDimension();i++){
				mean+=weightedThisVals.get(i, 0);
			}
			mean/=weightedSum;
		}

		//Estimate component variances
		for(int i=0;i<parents.size();i++){
			Matrix colVals=parentVals.getMatrix(0, parentVals.getRowDimension()-1, i, i);
			colVals=colVals.times(weights.get(i, 0));
			thisVals=thisVals.minus(colVals);
		}
		
		// start the variance from a small constant
		double variance = 0.01;
		for(int i=0;i<thisVals.getRowDimension();i++){
			variance+=sampleWeights.get(i)*Math.pow(thisVals.get(i,0)-mean,2);
		}
		// The 0.01 seed is divided by the weight total as well, so the variance never falls below
		// 0.01/weightedSum, e.g. 0.0025 when weights sum to 4.
		variance/=weightedSum;

		//Return the model		
		dist = new LinearGaussianDistribution(weights.transpose().getArray()[0],mean,variance);
		
	}
	@Override
	public String toString(){
		String result=getAttributeName();
		if(dist!=null){
			result+="("+dist+")";
		}
		return result;
	}
	@Override
	public String toDot(){
		// Scientific notation with up to three fraction digits, e.g. 0.00125 prints as 1.25E-3;
		// dist must already be set since its mean and variance are read directly.
		DecimalFormat df=new DecimalFormat("0.###E0");
		String outstr="";
		outstr+=name;
		
		outstr+=" [label=\""+name+"\\nMean: "+df.format(dist.getMean())+"\\nVariance: "+df.format(dist.getVariance())+"\"]";
		return outstr;
	}
}
