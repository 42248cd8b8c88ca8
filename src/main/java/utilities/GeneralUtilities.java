package utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * All the general utility Methods
 */
public class GeneralUtilities {
	/**
	 * Shared by all callers and built without a fixed seed, so sequences differ between runs.
	 */
	public static Random rand = new Random();

	

	/**
	 * Convert a compass point to an angle in radians, with E at 0 and N at PI/2
	 * @param point the compass point
	 * @return the angle in radians
	 */
	public static float convertCompassPointToRadians(CompassPoints point) {
		// Angles run counterclockwise from east within (-PI, PI]. Southern points are negative and
		// W is +PI.
		switch(point) {
		case E:
			return 0;
		case ENE:
			return (float) (Math.PI/8);
		case NE:
			return (float) (Math.PI/4) ;
		case NNE:
			return (float) (Math.PI*3/8);
		case N:
			return (float) (Math.PI /2);
		case NNW:
			return (float) (Math.PI /2 + Math.PI/8);
		case NW:
			return (float) (Math.PI*3/4);
		case WNW:
			return (float) (Math.PI*7/8);
		case W:
			return (float) ( Math.PI);
		case ESE:
			return (float) (-Math.PI/8);
		case SE:
			return (float)( -Math.PI/4) ;
		case SSE:
			return (float) (-Math.PI*3/8);
		case S:
			return (float) (-Math.PI /2);
		case SSW:
			return (float) (-Math.PI /2 - Math.PI/8);
		case SW:
			return (float) (-Math.PI*3/4);
		case WSW:
			return (float) (-Math.PI*7/8);
		default:
			return 0;

		}

	}

	/**
	 * Calculate the euclidean distance
	 * @param x1 
	 * @param y1 
	 * @param x2 
	 * @param y2 
	 * @return the euclidean distance
	 */
	public static double euclideanDistance(double x1, double y1, double x2, double y2) {

		return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));

	}

	/**
	 * Utility pair class to enable easy sorting for TPR and FPR values
	 */
	private static class Pair implements Comparable<Pair> {
		/**
		 * True positive rate
		 */
		double tpr;
		/**
		 * False positive rate
		 */
		double fpr;

		/**
		 * Initialize
		 * @param tpr true positive rate
		 * @param fpr false positive rate
		 */
		Pair(double tpr, double fpr) {
			this.tpr = tpr;
			this.fpr = fpr;
		}
		
		/**
		 * Compare to another Pair
		 */
		@Override
		public int compareTo(Pair other) {
			// Sorts by fpr, then tpr, ascending, so the curve points run from (0,0) toward (1,1).
			int fprCompare = Double.compare(this.fpr, other.fpr);
			if(fprCompare == 0) { //If they have the same fpr, compare on the tpr
				return Double.compare(this.tpr, other.tpr);				
			} else { //otherwise return based on the fpr
				return fprCompare;
			}
		}
		@Override
		public String toString() {
			return tpr+","+fpr;
		}
	}
	
	/**
	 * Get the AUC curver
	 * Pre-condition: probailities and labels must be the same length
	 * additionally, this function will fail with anything but a binary classification problem.
	 * 
	 * @param probabilities probability of class 1 predictions
	 * @param labels the labels for those probabilities. Assume true is class1
	 * @return the AUC value 
	 */
	public static double getAUC(ArrayList<Double> probabilities, ArrayList<Boolean> labels) {
		
		if(probabilities.size() != labels.size()) {
			throw new IllegalArgumentException("Probabilities and labels must have same size! Given "+probabilities.size() +" and "+labels.size());
		}
		
		//Get the tpr and fpr for each 'bin' of threshold
		ArrayList<Pair> rates = new ArrayList<Pair>(probabilities.size());
		//Threshold will go from 0->1
		//Get a list and start of with the maximum number of points, i.e. 1 per distinct prediction.
		//This prevents moving past lines
		//Then add on 0 and a threshold above every probability
		ArrayList<Double> thresholds = new ArrayList<Double>(probabilities);
		// Threshold 0 marks every non-negative probability positive, giving tpr = fpr = 1.
		// A threshold above every probability marks none positive, giving tpr = fpr = 0.
		thresholds.add(0.0);
		thresholds.add(Double.POSITIVE_INFINITY);
		
		int tp=0;
		int fp = 0;
		int tn = 0;
		int fn = 0;
		
		// Every threshold rescans all predictions, so the cost grows with the square of the input
		// size.
		for(Double d: thresholds) {
			double threshold = d;
			tp=0;
			fp = 0;
			tn = 0;
			fn = 0;
			for(int j =0; j< probabilities.size(); j++) {
				if(probabilities.get(j) >= threshold) {
					if(labels.get(j)) {
						tp++;
					} else {
						fp++;
					}
				} else {
					if(labels.get(j)) {
						fn++;
					} else {
						tn++;
					}
				}
			}
			
			//At this point we have the tp,fp,tn,fn for the given threshold
			Pair rate = new Pair(tp/(tp+fn*1.0), fp/(fp+tn*1.0));
			rates.add(rate);
		}

		//Sort by the results ascending (so the first has lowest fpr,tpr)
		Collections.sort(rates);
		
		return getAUCWithGini(rates);
	}

	/**
	 * Calculate the AUC value using the Gini method
	 * @param rates the points on the curve
	 * @return the AUC value
	 */
	private static double getAUCWithGini(ArrayList<Pair> rates) {
		double sum = 0.0;
		for(int i = 1; i < rates.size(); i++) {
			// Trapezoid rule, halved once at the end: points (0,0), (0.5,1), (1,1) give (0.5*1 +
			// 0.5*2)/2 = 0.75.
			sum += (rates.get(i).fpr - rates.get(i-1).fpr)*(rates.get(i).tpr + rates.get(i-1).tpr);
		}
		return sum/2;
	}

	
	public ArrayList<Double> getBrierScores(ArrayList<Double> probabilities, ArrayList<Boolean> labels) {
		
		return null;
	}
	
}
