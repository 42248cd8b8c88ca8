package stdata.attribute;

import java.io.Serializable;

/***
 * Scalar field statistics are used to compute class-wide averages and standard deviations for splitting
 *
 */
public class ScalarFieldStatistics implements Serializable {
	private static final long serialVersionUID = 3324015410299766006L;
	float std;
	float average;
	float minValue;
	float maxValue;
	float area; //if 3D, this is the average area over all levels
	float volume; //if 3D, this is the total volume
	
	/***
	 * Construct the stats from a field timestep
	 * @param timestep
	 */
	public ScalarFieldStatistics (FloatScalarFieldTimestep timestep) {
		// Only cells whose membership flag is set contribute. Min and max start at the infinities
		// so the first member replaces both.
		average = 0.0f;
		minValue = Float.POSITIVE_INFINITY;
		maxValue = Float.NEGATIVE_INFINITY;
		std = 0.0f;
		area = 0.0f;
		
		int numValues = 0;
		
		//get the average
		for (int i = 0; i < timestep.values.length; i++) {
			if (timestep.membership[i]) {
				average += timestep.values[i];
				numValues++;
				if (timestep.values[i] > maxValue) {
					maxValue = timestep.values[i];
				}
				if (timestep.values[i] < minValue) {
					minValue = timestep.values[i];
				}
			}
		}
		// With no member cells this is 0/0, so the average is NaN and min and max stay at the
		// infinities.
		average /= numValues;
		
		//get the standard deviation
		for (int i = 0; i < timestep.values.length; i++) {
			if (timestep.membership[i]) {
				std += (timestep.values[i] - average) * (timestep.values[i] - average);
			}
		}
		// Dividing by n - 1 gives the sample deviation, so a single member cell gives 0/0. For
		// values 1, 2, 3 the squares sum to 2, and 2 / 2 = 1, so std = 1.
		std /= (numValues - 1.0f);
		std = (float) Math.sqrt(std);
		
		if (!timestep.is3D()) {
			//get the area of occurrence of the field membership
			//find the pixels that are part of the field
			for (int x = 0; x < timestep.dimensionSize[0]; x++) {
				for (int y = 0; y < timestep.dimensionSize[1]; y++) {
					if (timestep.getMembership(x, y)) {
						// Each member cell adds its own width times height, so cells may differ in
						// size.
						area += timestep.dx[x] * timestep.dy[y];
					}
				}
			}
	
			// A 2D field has no depth, so its volume is reported as its area.
			volume = area;
		} else {
			//get the volume for 3D fields
			float[] areaByLevel = new float[timestep.dimensionSize[2]];
			for (int x = 0; x < timestep.dimensionSize[0]; x++) {
				for (int y = 0; y < timestep.dimensionSize[1]; y++) {
					for (int z = 0; z < timestep.dimensionSize[2]; z++) {
						if (timestep.getMembership(x, y, z)) {
							volume += timestep.dx[x] * timestep.dy[y] * timestep.dz[z];
							areaByLevel[z] += timestep.dx[x] * timestep.dy[y];
						}
					}
				}
			}
			
			//this is just the average area
			float averageArea = 0.0f;
			for (int z = 0; z < timestep.dimensionSize[2]; z++) {
				averageArea += areaByLevel[z];
			}
			// This is the mean over all levels, including levels with no member cells. For
			// example, level areas 4 and 0 give 2.
			area = averageArea / ((float) timestep.dimensionSize[2]);
		}
	}
	
	/***
	 * Copy constructor for statistics
	 * @param other
	 */
	public ScalarFieldStatistics (ScalarFieldStatistics other) {
		this.average = other.average;
		this.std = other.std;
		this.minValue = other.minValue;
		this.maxValue = other.maxValue;
		this.area = other.area;
		this.volume = other.volume;
	}
	
	/***
	 * Return the standard deviation
	 * @return
	 */
	public float getStandardDeviation() {
		return std;
	}
	
	/***
	 * Return the average of the field
	 * @return
	 */
	public float getAverage() {
		return average;
	}
	
	/***
	 * Return the minimum value in the field
	 * @return
	 */
	public float getMinValue() {
		return minValue;
	}
	
	/***
	 * Return the max value in the field
	 * @return
	 */
	public float getMaxValue() {
		return maxValue;
	}
	
	/***
	 * Return the area of the field if 2D, the average area if 3D
	 * @return
	 */
	public float getArea() {
		return area;
	}
	
	/***
	 * Returns the volume of the field
	 * @return
	 */
	public float getVolume() {
		return volume;
	}
}
