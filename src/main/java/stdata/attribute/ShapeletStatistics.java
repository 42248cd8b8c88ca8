package stdata.attribute;

import java.io.Serializable;
import java.util.Arrays;

/***
 * The shapelet statistics is a utility class that underpins calculations on shapelets.
 * An object of this class can be utilized to quickly find mean and standard deviation for any window of a time-series using
 * a running sum that is calculated upon creation.
 *
 */
public class ShapeletStatistics implements Serializable {
	private static final long serialVersionUID = -1388320794779522656L;
	
	float[] runningSum;
	float[] runningSquaredSum;
	
	public ShapeletStatistics() {
		
	}
	
	/***
	 * Constructor that precalculates running statistics from event time series.
	 * A field starts with mean and stdev. 0 at t-0
	 * @param timeSeries
	 */
	public ShapeletStatistics (float[] timeSeries) {
		//find the running mean and standard deviation
		runningSum = new float[timeSeries.length + 1];
		runningSquaredSum = new float[timeSeries.length + 1];
		
		float sum = 0.0f;
		float square = 0.0f;
		for (int i = 0; i < timeSeries.length; i++) {
			sum += timeSeries[i];
			runningSum[i + 1] = sum; 
			
			square += timeSeries[i] * timeSeries[i];
			runningSquaredSum[i + 1] = square;
		}
	}
	
	/***
	 * Get mean for a window given a start index and a window size
	 * @param index is startIndex
	 * @param length is length
	 * @return
	 */
	public float getMean (int index, int length) {
		// index is 1-based: the window covers 0-based positions index-1 to index+length-2, and
		// index 0 throws. For the series 2, 4, 6, getMean(2, 2) = (12 - 2) / 2 = 5.
		if ((index + length - 1) >= runningSum.length) {
			//window runs past the end of the series
			return 0.0f;
		}
		
		return (runningSum[index + length - 1] - runningSum[index - 1])/((float) length);
	}
	
	/***
	 * Get standard deviation from precomputed stats
	 * @param index is start index
	 * @param length is length of window
	 * @return
	 */
	public float getStandardDeviation (int index, int length) {
		if ((index + length - 1) >= runningSquaredSum.length) {
			//window runs past the end of the series
			return 0.0f;
		}
		
		// This is population variance, E[x²] minus mean², divided by length rather than length -
		// 1.
		float std = (runningSquaredSum[index + length - 1] - runningSquaredSum[index - 1])/((float) length);
		float mean = getMean(index, length);
		std -= mean * mean;
		
		// Rounding can leave a tiny negative variance for a constant window, which is 0.
		return (float) Math.sqrt(Math.max(std, 0.0f));
	}
	
	@Override
	public boolean equals (Object other) {
		if (!(other instanceof ShapeletStatistics)
				|| ((ShapeletStatistics) other).runningSum.length != runningSum.length) {
			return false;
		}
		ShapeletStatistics otherStat = (ShapeletStatistics) other;
		for (int i = 0; i < runningSum.length; i++) {
			if (runningSum[i] != otherStat.runningSum[i]) {
				return false;
			}
		}

		for (int i = 0; i < runningSquaredSum.length; i++) {
			if (runningSquaredSum[i] != otherStat.runningSquaredSum[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public int hashCode () {
		// The running sums never hold -0.0, so equal sums give equal bits.
		return Arrays.hashCode(runningSum);
	}
	
	public ShapeletStatistics deepCopy () {
		// Both arrays are cloned so the copy shares no running sums with this object.
		ShapeletStatistics newStats = new ShapeletStatistics();
		newStats.runningSquaredSum = runningSquaredSum.clone();
		newStats.runningSum = runningSum.clone();
		
		return newStats;
	}
}
