package sebn;

import java.util.ArrayList;

import sebn.distributions.MultivariateGaussianDistribution;
import sebn.distributions.SpatialModel;

/**
 * Allows an easy way to get the likelihood of a point, useful for converting results from an overview map into actual predictions.  In particular,
 * allows users to determine if an (x,y) pair has a predicted value within the specified bounds.  Cannot currently handle records beyond (x,y)
 * 
 *
 */
public class SpatialEnsemble {

	/**
	 * One conditioned model per ensemble member, as returned by getConditionedPDFs for the
	 * construction data.
	 */
	ArrayList<SpatialModel> models;
	int xIndex, yIndex, valueIndex;
	
	/**
	 * Create the spatial model, based on the given ensemble and features.  Valueindex should refer to the index 
	 * that contains the feature which the ensemble predicts. 
	 * @param data - enough test data to create conditioned PDFs.  Ideally this should just be one record - e.g. a summarized point in the map.
	 * @param ensemble - trained ensemble
	 * @param keptVariables - variables to use to create the conditioned PDFs. Should list x and y first, then features that influence x and y
	 * @param xIndex - index in the PDF that represents the x value (longitude or similar)
	 * @param yIndex - index in the PDF that represents the y value (latitude or similar)
	 * @param valueIndex - index in the PDF that represents the estimated value's location.  Classes are removed already, this should be somewhere in the target.
	 */
	public SpatialEnsemble(BayesDatabase data, EnsembledNetwork ensemble, ArrayList<String> keptVariables, int xIndex, int yIndex, int valueIndex) {
		// The PDFs are conditioned once here, so each point query reuses them instead of
		// conditioning again.
		models = ensemble.getConditionedPDFs(data, keptVariables);
		this.xIndex = xIndex;
		this.yIndex = yIndex;
		this.valueIndex = valueIndex;
	}

	/**
	 * Calculates the likelihood that the given point, described by an (x,y) pair in the record will have a value between the specified bounds.  Likelihoods
	 * are combined by weighting each model with its likelihood. 
	 * @param record - record with attributes that are named x and y or otherwise have the indices provided in construction
	 * @param lowerBound - lower bound for the prediction of the point
	 * @param upperBound - upper bound for the prediction of the point
	 * @return probability that the given point has the given range in value
	 */
	public double getLikelihoodOfPoint(BayesDatabase record, double lowerBound, double upperBound) {
		if (record.getNumberOfSamples() != 1) throw new IllegalArgumentException("getLikelihoodOfPoint can only handle one sample! Given " + record.getNumberOfSamples());
		// With exactly two attributes, xIndex and yIndex must be 0 and 1 in some order for the
		// reads below to stay inside the record.
		if (record.getNumberOfAttributes() != 2) throw new IllegalArgumentException("getLikelihoodOfPoint can only handle two values in the record, x and y! Given " + record.getNumberOfAttributes());
		double x = record.getMatrix().get(0, xIndex);
		double y = record.getMatrix().get(0, yIndex);
		double result = 0;
		double normalizing = 0;
		// Marginalizing to these two indices leaves a two-dimensional density over x and y that
		// the record can be scored against.
		int[] kept = new int[] {xIndex, yIndex};
		double height;
		double xCov;
		double yCov;
		double xStd;
		double yStd;
		double valStd;
		double xCor;
		double yCor;
		double modelX;
		double modelY;
		MultivariateGaussianDistribution spatialPDF;
		for(SpatialModel model: models) {
			//normalize to standard normal for each
			//acquire a grid of x,y, expected value from the conditional models
			//expected value is a function of the distance between Xnew and Xi: E(Y) = ux + rDx(Xnew-X) + ry(Ynew-Y) + w
			height = model.univariate.getMeans().get(0,0);
			xCov = model.conditioned.getCovariance().get(xIndex, valueIndex); 
			yCov = model.conditioned.getCovariance().get(yIndex, valueIndex);
			xStd = Math.sqrt(model.conditioned.getCovariance().get(xIndex,xIndex));
			yStd = Math.sqrt(model.conditioned.getCovariance().get(yIndex,yIndex));
			valStd = Math.sqrt(model.conditioned.getCovariance().get(valueIndex,valueIndex));
			xCor = xCov/(xStd*valStd);
			yCor = yCov/(yStd*valStd);
			//each grid point is represented by a cone.  sum the contribution of the cones at the current (x,y)
			modelX = model.data.getMatrix().get(0,xIndex); 
			modelY = model.data.getMatrix().get(0,yIndex);
			// The slope of the value on x is the correlation times valStd/xStd (likewise for y).
			height += xCor*valStd/xStd*(x-modelX) + yCor*valStd/yStd*(y-modelY);
			// Every model counts in the normalizer, but only those whose shifted value lands in
			// range add to the weighted sum, so no model in range gives zero.
			normalizing += model.likelihood;
			// The range is half-open, so a value equal to upperBound is excluded.
			if (height >= lowerBound && height < upperBound) {
				//determine the spatial part of this model
				//TODO this is also inefficient!  We are repeating this effort for every measured point!
				//should instead store the multivariate for each model in the ensemble
				spatialPDF = model.conditioned.marginalize(kept);
				result += model.likelihood * spatialPDF.getLikelihood(record);
			}
		}
		//normalize
		result = result/(normalizing);
		return result;
	}
}
