/*
 * Summarizes how two fields relate in space by randomly pairing surface vertices of one with those
 * of the other and recording each pair's distance and angle. Both samples become binned cumulative
 * distributions. The constructor does all the work once. The KS methods compare two instances by
 * the largest gap between their CDFs, read at the bin cutoffs of both, and the statistic methods
 * pass that gap to KolmogorovSmirnovDist.cdf. Only the CDFs, cutoffs and summary values survive
 * serialization, and they are all the comparison methods use.
 */
package stdata.attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import utilities.KolmogorovSmirnovDist;

public class RelationshipDistribution implements Serializable {
	private static final long serialVersionUID = -3841905127058077370L;
	/**
	 * 2^14 = 16384 pairs are drawn for each instance.
	 */
	public static final int numSamples = (int)Math.pow(2, 14);
	public static final int numDistanceBins = 128;
	public static final int numAngleBins = 36;
	
	/**
	 * Raw bin counts are transient, so after deserialization they are null and only the derived
	 * CDFs remain.
	 */
	transient int[] numInDistanceBin;
	transient int[] numInAngleBin;
	double[] distanceCdf;
	double[] angleCdf;
	double[] distanceBinCutoffs;
	double[] angleBinCutoffs;
	
	double meanDistance;
	double minDistance;
	double maxDistance;
	double meanAngle;
	double minAngle;
	double maxAngle;
	
	/**
	 * Vertex lists are needed only while sampling in the constructor and are not serialized.
	 */
	transient ArrayList<Coordinate> surfaceVertices1;
	transient ArrayList<Coordinate> surfaceVertices2;
	
	public RelationshipDistribution(FieldTimestep firstField, FieldTimestep secondField) {
		surfaceVertices1 = firstField.findSurfaceVertices();
		surfaceVertices2 = secondField.findSurfaceVertices();
		
		// Unseeded, so two instances built from the same fields sample different pairs and their
		// CDFs can differ slightly.
		Random rand = new Random();
		
		// Both vertex lists must be non-empty, since Random.nextInt(0) throws
		// IllegalArgumentException.
		int numSurface1 = surfaceVertices1.size();
		int numSurface2 = surfaceVertices2.size();
		
		maxDistance = Double.NEGATIVE_INFINITY;
		minDistance = Double.POSITIVE_INFINITY;
		meanDistance = 0;
		maxAngle = Double.NEGATIVE_INFINITY;
		minAngle = Double.POSITIVE_INFINITY;
		meanAngle = 0;
		
		double[] allDistances = new double[numSamples];
		double[] allAngles = new double[numSamples];
		
		for (int s=0;s<numSamples;s++) {
			// Pairs are drawn independently and with replacement, so the same vertex pair can
			// appear more than once.
			Coordinate v1 = surfaceVertices1.get(rand.nextInt(numSurface1));
			Coordinate v2 = surfaceVertices2.get(rand.nextInt(numSurface2));
			
			double distance = v1.getDistance(v2);
			allDistances[s] = distance;
			double angle = v1.getAngleBetween(v2);
			allAngles[s] = angle;
			meanDistance += distance;
			if (distance > maxDistance)
				maxDistance = distance;
			if (distance < minDistance)
				minDistance = distance;
			
			meanAngle += angle;
			if (angle > maxAngle)
				maxAngle = angle;
			if (angle < minAngle)
				minAngle = angle;			
		}
		
		meanDistance /= numSamples;
		meanAngle /= numSamples;
		
		// Bin the distances.
		double distanceBinSize = (maxDistance - minDistance)/numDistanceBins;
		// Cutoffs are the upper bounds of equal-width bins starting at minDistance. With min 2 and
		// max 10 the width is 8/128 = 0.0625, so cutoff 0 is 2.0625. The last cutoff, which would
		// be 10, is replaced by infinity so the largest sample has a bin.
		distanceBinCutoffs = new double[numDistanceBins];
		numInDistanceBin = new int[numDistanceBins];
		for (int b=0;b<numDistanceBins;b++) {
			distanceBinCutoffs[b] = distanceBinSize*(b+1) + minDistance;
		}
		distanceBinCutoffs[numDistanceBins-1] = Double.POSITIVE_INFINITY;
		
		// Bin the angles.
		double angleBinSize = Math.PI/numAngleBins; 
		// Angle bins have a fixed width of π/36 starting at minAngle, so with minAngle 0 cutoff 0
		// is about 0.0873; the last cutoff is again open.
		angleBinCutoffs = new double[numAngleBins];
		numInAngleBin = new int[numAngleBins];
		for (int b=0;b<numAngleBins;b++) {
			angleBinCutoffs[b] = angleBinSize*(b+1) + minAngle;
		}
		angleBinCutoffs[numAngleBins-1] = Double.POSITIVE_INFINITY;
		
		// Sorting lets one forward pass fill the bins, because the current bin index only ever
		// increases.
		Arrays.sort(allDistances);
		Arrays.sort(allAngles);
		
		// Put the distances and angles into bins.
		int currentDistanceBin = 0;
		int currentAngleBin = 0;
		for (int s=0;s<numSamples;s++) {
			// A sample below the current cutoff goes into the current bin. Otherwise the index
			// moves past every cutoff smaller than the sample, so a sample exactly equal to a
			// cutoff is counted in that cutoff's bin. The infinite last cutoff stops the advance.
			if (allDistances[s] < distanceBinCutoffs[currentDistanceBin]) {
				numInDistanceBin[currentDistanceBin]++;
			} else {
				while (allDistances[s] > distanceBinCutoffs[currentDistanceBin]) {
					currentDistanceBin++;
				}
				numInDistanceBin[currentDistanceBin]++;
			}
			
			if (allAngles[s] < angleBinCutoffs[currentAngleBin]) {
				numInAngleBin[currentAngleBin]++;
			} else {
				while (allAngles[s] > angleBinCutoffs[currentAngleBin]) {
					currentAngleBin++;
				}
				numInAngleBin[currentAngleBin]++;
			}
		}
		
		// Create the cdf for distances.
		distanceCdf = new double[numDistanceBins];
		
		// Running sum of bin fractions: entry b is the share of samples in bins 0 to b, and the
		// last entry is 1 up to rounding, since every sample lands in exactly one bin.
		double prevCdf = 0;
		for (int b=0;b<numDistanceBins;b++) {
			double currentCdf = (double)(numInDistanceBin[b])/numSamples;
			distanceCdf[b] = currentCdf + prevCdf;
			prevCdf = currentCdf + prevCdf;
		}
		
		// Create the cdf for angles.
		angleCdf = new double[numAngleBins];
		
		prevCdf = 0;
		for (int b=0;b<numAngleBins;b++) {
			double currentCdf = (double)(numInAngleBin[b])/numSamples;
			angleCdf[b] = currentCdf + prevCdf;
			prevCdf = currentCdf + prevCdf;
		}
	}
	
	public double getKSDistanceOnDistance(RelationshipDistribution other) {
		// Gaps are absolute values, so after the first bin max is at least 0.
		double max = Double.NEGATIVE_INFINITY;
		
		// Each instance sets its own distance cutoffs from its own minimum and maximum, so both
		// CDFs are read at every cutoff of either instance, the open last one standing for the
		// maximum.
		for (int b=0;b<numDistanceBins;b++) {
			// Math.min turns the open last cutoff into this instance's largest sample when it is
			// used as a query point.
			double distance = Math.abs(this.distanceCdf[b] - cdfAt(other.distanceBinCutoffs, other.distanceCdf, other.maxDistance,
					Math.min(this.distanceBinCutoffs[b], this.maxDistance)));
			if (distance > max)
				max = distance;
			distance = Math.abs(other.distanceCdf[b] - cdfAt(this.distanceBinCutoffs, this.distanceCdf, this.maxDistance,
					Math.min(other.distanceBinCutoffs[b], other.maxDistance)));
			if (distance > max)
				max = distance;
		}
		
		return max;		
	}
	
	public double getKSDistanceOnAngle(RelationshipDistribution other) {
		double max = Double.NEGATIVE_INFINITY;
		
		// The angle bins start at each instance's own minimum, so both CDFs are read at every
		// cutoff of either instance.
		for (int b=0;b<numAngleBins;b++) {
			double distance = Math.abs(this.angleCdf[b] - cdfAt(other.angleBinCutoffs, other.angleCdf, other.maxAngle,
					Math.min(this.angleBinCutoffs[b], this.maxAngle)));
			if (distance > max)
				max = distance;
			distance = Math.abs(other.angleCdf[b] - cdfAt(this.angleBinCutoffs, this.angleCdf, this.maxAngle,
					Math.min(other.angleBinCutoffs[b], other.maxAngle)));
			if (distance > max)
				max = distance;
		}
		
		return max;		
	}
	
	/**
	 * The binned CDF at value: its entry for the last bin whose cutoff, capped at the largest
	 * sample, lies at or below value, and 0 when value is below the first cutoff.
	 */
	private static double cdfAt(double[] cutoffs, double[] cdf, double largest, double value) {
		double fraction = 0;
		// Cutoffs ascend, so the loop stops at the first one above value. With cutoffs [1, 2, ∞],
		// largest 2.5 and value 2.2, bins 0 and 1 pass, the capped 2.5 does not, and cdf[1] is
		// returned.
		for (int b=0;b<cutoffs.length && Math.min(cutoffs[b], largest)<=value;b++)
			fraction = cdf[b];
		return fraction;
	}
	
	public double getKSStatisticOnDistance(RelationshipDistribution other) {
		double ksDistanceDist = this.getKSDistanceOnDistance(other);
		// Returns KolmogorovSmirnovDist.cdf at the larger distance-CDF gap, with a fixed first
		// argument of 256.
		return KolmogorovSmirnovDist.cdf(256, ksDistanceDist);
	}
	
	public double getKSStatisticOnAngle(RelationshipDistribution other) {
		double ksDistanceAngle = this.getKSDistanceOnAngle(other);
		return KolmogorovSmirnovDist.cdf(256, ksDistanceAngle);
	}

	@Override
	public String toString() {
		return "Relationship distribution with mean distance " + meanDistance + " max distance " + maxDistance
				+ " and min " + minDistance + " mean angle " + meanAngle + " max Angle " + maxAngle + " minAngle" + minAngle;
	}
	
}
