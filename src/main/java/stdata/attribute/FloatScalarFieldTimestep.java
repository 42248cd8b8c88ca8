package stdata.attribute;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

import stdata.GraphValidationException;

/**
 * <p>A timestep of a scalar field whose values are stored as floats, together with a membership mask,
 * gradient information and field statistics.</p>
 */
public class FloatScalarFieldTimestep extends FieldTimestep implements Serializable {

	private static final long serialVersionUID = 2909918370634092687L;
	/**
	 * values and membership are parallel arrays sharing the flat index from convertIndex.
	 */
	float[] values;
	float[] gradientX = null, gradientY = null, gradientZ = null, gradientMagnitude = null;
	/**
	 * Only meaningful after calculateGradient. Until then both are 0.
	 */
	float maxGradient, minGradient;
	boolean[] gradientMembership = null;
	ScalarFieldStatistics fieldStats;

	/**
	 * Constructor to create an empty FloatScalarFieldTimestep with a location in the data and dimensions specified.
	 * @param corner location of this timestep in the dataset.
	 * @param size dimensions of this timestep of data.
	 * @param dx The delta in x-dimension for this timestep
	 * @param dy The delta in y-dimension for this timestep
	 * @param dz The delta in z-dimension for this timestep
	 * @throws GraphValidationException
	 */
	public FloatScalarFieldTimestep(int[] corner, int[] size, float[] dx, float[] dy, float[] dz) throws GraphValidationException {
		super(corner, size);
		this.checkAndFormatDxDyDz(dx, dy, dz);
		// Statistics stay null until both values and a mask have been set.
		fieldStats = null;
	}


	/**
	 * Expects "values;mask" with both parts comma or space separated. Without a ';' the mask
	 * lookup throws ArrayIndexOutOfBoundsException. Values are parsed first so the mask setter
	 * finds them already set.
	 */
	@Override
	public void setMembersAndValuesFromString(String strValues) {
		//clean up the inputs
		strValues = strValues.trim();
		// Spaces around commas are collapsed before other space runs become commas. In the other
		// order, "1 , 2" would turn into "1,,,2" and yield empty tokens. Example: "1 ,2  3"
		// becomes "1,2,3".
		strValues = strValues.replaceAll("\\s*,\\s*", ",");
		strValues = strValues.replaceAll(" +",",");
		//split them up

		String[] semicolonSplit = strValues.split(";");

		//set the values
		this.setValuesFromString(semicolonSplit[0]);
		//set the mask
		this.setMembersFromString(semicolonSplit[1]);
		//Populate the statistics
		fieldStats = new ScalarFieldStatistics(this);
		// The shape distribution is built only for 3D fields, and only once.
		if (this.is3D() && shapeDist == null)
			shapeDist = new ShapeDistribution(this);
	}


	@Override
	public void setValuesFromField(FieldTimestep timestep) {
		//ensure we are the correct class type.
		if (timestep.getClass() != FloatScalarFieldTimestep.class)
			throw new ClassCastException("Incorrect class given to setValuesFromField! Given " + timestep.getClass());
		
		// Only this exact class passes the check above. Subclasses are rejected.
		FloatScalarFieldTimestep floatTimestep = (FloatScalarFieldTimestep)timestep;
		//Go through each of the points in our own dataset and set the values accordingly.
		if (corner.length == 2){
			// Reads the source at this timestep's corner offset. Example: corner (2,3) makes local
			// (0,0) read source (2,3). The source must cover corner plus size.
			for (int i = 0; i < dimensionSize[0]; i++)
				for (int j = 0; j < dimensionSize[1]; j++)
						setValue(i,j, floatTimestep.getValue(i + corner[0], j + corner[1]));
		}
		else if (corner.length == 3){
			for (int i = 0; i < dimensionSize[0]; i++)
				for (int j = 0; j < dimensionSize[1]; j++)
					for (int k = 0; k < dimensionSize[2]; k++)
						setValue(i,j,k, floatTimestep.getValue(i + corner[0], j + corner[1], k + corner[2]));
		}
		//If the dimensionality of the field is not 2 or 3, no values are copied.
		if (membership != null) 
			fieldStats = new ScalarFieldStatistics(this);
		if (this.is3D() && membership != null && shapeDist == null)
			shapeDist = new ShapeDistribution(this);
	}


	@Override
	public void setMembersFromString(String strMembers) {
		
		//clean up the inputs
		strMembers = strMembers.trim();
		strMembers = strMembers.replaceAll("\\s*,\\s*", ",");
		strMembers = strMembers.replaceAll(" +", ",");
		//split them up
		
		String[] memberTokens = strMembers.split(",");
		// Expected token count is the product of the dimensions, e.g. 4x3x2 = 24.
		int totalSize = 1;
		for (Integer s : dimensionSize){
			totalSize *= s;
		}
		// The mask is replaced before the length check, so a failed call still leaves the new
		// array in place.
		membership = new boolean[memberTokens.length];
		if (memberTokens.length != totalSize)
			throw new RuntimeException("Length supplied to timestep isn't correct! members: " + memberTokens.length + ". Expected size is " + totalSize);
		
		for (int i = 0; i < memberTokens.length; i++) {
			String token = memberTokens[i];
			if (token.equals("0")) {
				membership[i] = false;
			}
			else if (token.equals("1")) {
				membership[i] = true;
			}
			else {
				throw new RuntimeException("Unexpected token when parsing timeseries! Got " + token + ", expected 0 or 1.");
			}
		}
		//values may not have not been set previously.
		if (values == null)
			values = new float[membership.length];
		// Statistics are built only when none exist yet. A later mask change keeps the earlier
		// statistics.
		if (values != null && fieldStats == null)
			fieldStats = new ScalarFieldStatistics(this);
		if (this.is3D() && membership != null && shapeDist == null)
			shapeDist = new ShapeDistribution(this);
	}


	@Override
	public void setMembersFromArray(boolean[] arrMembers) {
		
		int totalSize = 1;
		for (Integer s : dimensionSize){
			totalSize *= s;
		}
		
		if (arrMembers.length != totalSize)
			throw new RuntimeException("Length supplied to timestep isn't correct! members: " + arrMembers.length + ". Expected size is " + totalSize);
		
		// The caller's array is stored as is, so later changes to it show up here.
		membership = arrMembers;
		//values may not have not been set previously.
		if (values == null)
			values = new float[membership.length];
		if (values != null && fieldStats == null)
			fieldStats = new ScalarFieldStatistics(this);
		if (this.is3D() && membership != null && shapeDist == null)
			shapeDist = new ShapeDistribution(this);
	}


	@Override
	public void setValuesFromString(String strValues) {
		//clean up the inputs
		strValues = strValues.trim();
		strValues = strValues.replaceAll("\\s*,\\s*", ",");
		strValues = strValues.replaceAll(" +",",");
		//split them up
		
		String[] valueTokens = strValues.split(",");
		int totalSize = 1;
		for (Integer s : dimensionSize){
			totalSize *= s;
		}
		//NOTE: don't init membership here because we don't want it reset in the case that someone is just changing the values.
		values = new float[valueTokens.length];
		// values was already replaced by an array of the token count, so a length mismatch still
		// leaves that array in place.
		if (valueTokens.length != totalSize)
			throw new RuntimeException("Length supplied to timestep isn't correct! values: " + valueTokens.length + ". Expected size is " + totalSize);
		
		for (int i = 0; i < valueTokens.length; i++) {
			String token = valueTokens[i];
			//Normalize any spelling of "nan" to "NaN", so that parseFloat accepts it.
			if (token.equalsIgnoreCase("nan")) token = "NaN";
			// An empty token throws NumberFormatException. "Infinity" and "-Infinity" are
			// accepted.
			values[i] = Float.parseFloat(token);
		}
		//Populate the statistics once the membership is known, rebuilding them for new values.
		if (membership != null)
			fieldStats = new ScalarFieldStatistics(this);
	}


	/**
	 * getValue(int x, int y). Checks the bounds before reading the value.
	 * @param x int x coordinate
	 * @param y int y coordinate
	 * @return the float stored at that location.
	 */
	public float getValue(int x, int y){
		// The bounds are checked first so convertIndex never gets an out-of-range coordinate.
		boundsCheck(x,y);
		return values[convertIndex(x,y)];
	}


	/**
	 * getValue(int x, int y, int z). Checks the bounds before reading the value.
	 * @param x int x coordinate
	 * @param y int y coordinate
	 * @param z int z coordinate
	 * @return the float stored at that location.
	 */
	public float getValue(int x, int y, int z){
		boundsCheck(x,y,z);
		return values[convertIndex(x,y,z)];
	}


	/**
	 * setValue(int x, int y, float value). Checks the bounds before writing the value.
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param value value to assign the coordinate
	 */
	protected void setValue(int x, int y, float value){
		boundsCheck(x,y);
		values[convertIndex(x,y)] = value;
	}


	/**
	 * setValue(int x, int y, int z, float value). Checks the bounds before writing the value.
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param z z coordinate
	 * @param value value to assign the coordinate
	 */
	protected void setValue(int x, int y, int z, float value){
		boundsCheck(x,y,z);
		values[convertIndex(x,y,z)] = value;
	}


	/**
	 * isGreaterThanOrEqualTo(ScalarAttribute value). Interrogates if the current timestep has one or more locations in the data that has a value
	 * at or above the parameter specified.
	 * @param value ScalarAttribute to check against. Will be cast as a FloatAttribute.
	 * @return boolean if we have one or more values greater or equal to the one given.
	 */
	public boolean isGreaterThanOrEqualTo(ScalarAttribute value) {
		// Anything other than a FloatAttribute throws ClassCastException. Only member points
		// count, and NaN values never match.
		FloatAttribute fValue = (FloatAttribute)value;
		//TODO: check bounds first, if we have it.

		for (int i = 0; i < values.length; i++)
			if (membership[i] && values[i] >= fValue.value) return true;
		// Also reached when no point is a member.
		return false;
	}


	/**
	 * isLessThanOrEqualTo(ScalarAttribute value). Interrogates if the current timestep has one or more locations in the data that has a value
	 * at or below the parameter specified.
	 * @param value ScalarAttribute to check against. Will be cast as a FloatAttribute.
	 * @return boolean if we have one or more values less or equal to the one given.
	 */
	public boolean isLessThanOrEqualTo(ScalarAttribute value) {
		FloatAttribute fValue = (FloatAttribute)value;
		//TODO: check bounds first, if we have it.

		for (int i = 0; i < values.length; i++)
			if (membership[i] && values[i] <= fValue.value) return true;
		return false;
	}


	/**
	 * getRandomValue(Random). Gets a random value from the data, retrying a few times to hit a member location.
	 * @param random A Random from the factory to randomize the value index.
	 * @return FloatAttribute containing the value found, or 0 if no member location was hit.
	 */
	public ScalarAttribute getRandomValue(Random random){
		// An empty values array makes nextInt throw IllegalArgumentException.
		int index = random.nextInt(values.length);
		int numTries = 0;
		int maxNumTries = 5;

		// At most six draws in total. A miss returns 0.0, which looks the same as a real member
		// value of 0.
		while (membership[index] == false && numTries < maxNumTries){
			index = random.nextInt(values.length);
			numTries++;
		}

		// After the last retry the index may still be a non-member.
		if (membership[index])
			return new FloatAttribute(values[index]);
		else
			return new FloatAttribute(0.0f);
	}


	/**
	 * isGradientMagnitudeGreaterThanOrEqualTo(ScalarAttribute value). interrogates the dataset to determine if the maximum gradient magnitude is greater than or equal to the value specified.
	 * @param value FloatAttribute to check against
	 * @return boolean of if the max gradient magnitude in the dataset is at or above the value specified.
	 */
	public boolean isGradientMagnitudeGreaterThanOrEqualTo(ScalarAttribute value) {
		FloatAttribute fValue = (FloatAttribute)value;
		// The result always equals maxGradient >= value. The minGradient test never changes the
		// outcome.
		if (maxGradient < fValue.value)
			return false;
		if (minGradient >= fValue.value)
			return true;
		if (maxGradient >= fValue.value)
			return true;
		return false;
	}


	/**
	 * calculateGradientMagnitude(). sqrt(gradient.x^2 + gradient.y^2 + gradient.z^2), along with the max and min magnitude.
	 */
	public void calculateGradientMagnitude(){
		// If no point is a gradient member, both keep these starting values, so minGradient ends
		// above maxGradient.
		maxGradient = 0.0f;
		minGradient = Float.MAX_VALUE;
		// Requires calculateGradient to have filled gradientX, gradientY, gradientZ and
		// gradientMembership.
		gradientMagnitude = new float[gradientX.length];
		for (int i = 0; i < gradientX.length; i++){
			if (gradientMembership[i]) {
				// In 2D gradientZ stays all zeros, so this reduces to the 2D magnitude. Non-member
				// points keep magnitude 0.
				float magnitude = (float)Math.sqrt(gradientX[i]*gradientX[i] + gradientY[i]*gradientY[i] + gradientZ[i]*gradientZ[i]);
				gradientMagnitude[i] = magnitude;
				if (magnitude > maxGradient) maxGradient = magnitude;
				if (magnitude < minGradient) minGradient = magnitude;
			}
		}
	}


	/**
	 * calculateGradient(). Calculates the Gradient at all points contained here using central difference:<br>
	 * (current(x+1, y) - current(x-1, y)) / (2 * dx) and<br> (current(x, y+1) - current(x, y-1)) / (2 * dy)<br> for respectively x/y in 2D, and x/y/z in 3D<br>
	 * are calculated to determine the gradient at each point.<br>
	 * If a point has a missing neighbor in any dimension, its gradient itself will not be computed. In that case, its gradient membership will be false.<br>
	 * This function also calculates the max and min gradient magnitude in the dataset afterwards.
	 */
	public void calculateGradient(){
		gradientX = new float[values.length];
		gradientY = new float[values.length];
		gradientZ = new float[values.length];
		
		//set the gradient membership to true if we find all neighbors to perform the central difference on.
		gradientMembership = new boolean[values.length];
		for (int i = 0; i < gradientMembership.length; i++)
			gradientMembership[i] = false;
		
		int maxX = dimensionSize[0];
		int maxY = dimensionSize[1];
		if (this.is3D())
		{
			int maxZ = dimensionSize[2];
			// Loops run from 1 to size-2, so border points never get gradient membership. A
			// dimension smaller than 3 gives no gradient members at all.
			for (int x = 1; x < maxX - 1; x++){
				for (int y = 1; y < maxY - 1; y++){
					for (int z = 1; z < maxZ - 1; z++){
						//y-1
						//x-1 y   x+1 y
						//y+1
						//for z, we are going up and down z.
						
						final int x1 = x - 1, x2 = x + 1, y1 = y - 1, y2 = y + 1, z1 = z - 1, z2 = z + 1;
						//if all of those neighbor points exist in our lattice and we are a member, calculate all of the gradient points.
						
						if (getMembership(x,y,z) && getMembership(x1,y,z) && getMembership(x2,y,z) && getMembership(x,y1,z) && getMembership(x,y2,z) && getMembership(x,y,z1) && getMembership(x,y,z2)){
							//if all neighbors are members, this point's gradient will be meaningful. Calculate it.
							int center = convertIndex(x,y,z);
							gradientMembership[center] = true;
							// Spacing is looked up per coordinate, so dx, dy and dz need an entry
							// for every index. Example: values 2 and 6 on either side with dx[x] =
							// 0.5 give (6-2)/(2*0.5) = 4.
							gradientX[center] = (values[convertIndex(x2,y,z)] - values[convertIndex(x1,y,z)]) / (2 * dx[x]);
							gradientY[center] = (values[convertIndex(x,y2,z)] - values[convertIndex(x,y1,z)]) / (2 * dy[y]);
							gradientZ[center] = (values[convertIndex(x,y,z2)] - values[convertIndex(x,y,z1)]) / (2 * dz[z]);
							
						}
					}
				}
			}
		}
		else
		{
			for (int x = 1; x < maxX - 1; x++){
				for (int y = 1; y < maxY - 1; y++){
					//now, we need to calculate the gradient of each dimension.
					//y-1
					//x-1 y   x+1 y
					//y+1
					
					final int x1 = x - 1, x2 = x + 1, y1 = y - 1, y2 = y + 1;
					//if all of those neighbor points exist in our lattice and we are a member, calculate all of the gradient points.
					
					if (getMembership(x,y) && getMembership(x1,y) && getMembership(x2,y) && getMembership(x,y1) && getMembership(x,y2)){
						//if all neighbors are members, this point's gradient will be meaningful. Calculate it.
						int center = convertIndex(x,y);
						gradientMembership[center] = true;
						gradientX[center] = (values[convertIndex(x2,y)] - values[convertIndex(x1,y)]) / (2 * dx[x]);
						gradientY[center] = (values[convertIndex(x,y2)] - values[convertIndex(x,y1)]) / (2 * dy[y]);
					}
				}
			}
		}
		
		// Magnitudes and their min and max are refreshed on every gradient calculation.
		calculateGradientMagnitude();
	}

	
	/**
	 * getMaximumGradientMagnitude() returns the FloatAttribute containing the maximum float gradient magnitude in this dataset.
	 * @return FloatAttribute
	 */
	public FloatAttribute getMaximumGradientMagnitude() {
		return new FloatAttribute(maxGradient);
	}
	
	/**
	 * getMinimumGradientMagnitude() returns the FloatAttribute containing the minimum float gradient magnitude in this dataset.
	 * @return FloatAttribute
	 */
	public FloatAttribute getMinimumGradientMagnitude() {
		return new FloatAttribute(minGradient);
	}


	/**
	 * These statistic getters require fieldStats to have been built by a setter. Before that they
	 * throw NullPointerException.
	 */
	public ScalarAttribute getMinimumValue() {
		return new FloatAttribute(fieldStats.getMinValue());
	}


	public ScalarAttribute getMaximumValue() {
		return new FloatAttribute(fieldStats.getMaxValue());
	}


	public ScalarAttribute getAverage() {
		return new FloatAttribute(fieldStats.getAverage());
	}


	public ScalarAttribute getStandardDeviation() {
		return new FloatAttribute(fieldStats.getStandardDeviation());
	}


	public ScalarAttribute getArea() {
		return new FloatAttribute(fieldStats.getArea());
	}


	public ScalarAttribute getVolume() {
		return new FloatAttribute(fieldStats.getVolume());
	}


	public boolean isMinimumGreaterThanOrEqualTo(ScalarAttribute value){
		FloatAttribute fValue = (FloatAttribute)value;
		// A NaN statistic makes every comparison like this one false.
		if (fieldStats.getMinValue() >= fValue.value) return true;
		return false;
	}


	public boolean isMaximumGreaterThanOrEqualTo(ScalarAttribute value){
		FloatAttribute fValue = (FloatAttribute)value;
		if (fieldStats.getMaxValue() >= fValue.value) return true;
		return false;
	}

	
	public boolean isAverageGreaterThanOrEqualTo(ScalarAttribute value){
		FloatAttribute fValue = (FloatAttribute)value;
		if (fieldStats.getAverage() >= fValue.value) return true;
		return false;
	}

	
	public boolean isStandardDeviationGreaterThanOrEqualTo(ScalarAttribute value){
		FloatAttribute fValue = (FloatAttribute)value;
		if (fieldStats.getStandardDeviation() >= fValue.value) return true;
		return false;
	}


	public boolean isAreaGreaterThanOrEqualTo(ScalarAttribute value){
		FloatAttribute fValue = (FloatAttribute)value;
		if (fieldStats.getArea() >= fValue.value) return true;
		return false;
	}


	public boolean isVolumeGreaterThanOrEqualTo(ScalarAttribute value){
		FloatAttribute fValue = (FloatAttribute)value;
		if (fieldStats.getVolume() >= fValue.value) return true;
		return false;
	}
	
	/** deepCopy() returns an independent copy of this timestep.
	 */
	@Override
	public FloatScalarFieldTimestep deepCopy() {
		FloatScalarFieldTimestep newTime = null;
		try {
			
			//copy the size and dimension info into the new object.
			if (this.is3D()) {
				newTime = new FloatScalarFieldTimestep(corner.clone(), dimensionSize.clone(), dx.clone(), dy.clone(), dz.clone());
			}
			else {
				// In 2D dz is passed without a clone, so both timesteps get the same reference.
				newTime = new FloatScalarFieldTimestep(corner.clone(), dimensionSize.clone(), dx.clone(), dy.clone(), dz);	
			}
			
			
		} catch (GraphValidationException e) {
			// Should never happen!
			System.err.println("GraphValidationException in deepCopy() of FloatScalarFieldTimestep - Should never happen!");
			// Execution continues after printing, so newTime stays null and the copy below throws
			// NullPointerException.
			e.printStackTrace();
		}
		//begin copying values. Note: this also copies relevent statistical information.
		newTime.values = Arrays.copyOf(this.values, this.values.length);
		newTime.membership = Arrays.copyOf(this.membership, this.membership.length);
		// calculateGradient sets gradientX, gradientY and gradientMembership together, so one null
		// check covers all three.
		if (gradientX != null) {
			newTime.gradientX = Arrays.copyOf(this.gradientX, this.gradientX.length);
			newTime.gradientY = Arrays.copyOf(this.gradientY, this.gradientY.length);
			newTime.gradientMembership = Arrays.copyOf(this.gradientMembership, this.gradientMembership.length);
		}
		// gradientZ is checked on its own even though calculateGradient also sets it.
		if (gradientZ != null) {
			newTime.gradientZ = Arrays.copyOf(this.gradientZ, this.gradientZ.length);
		}
		if (gradientMagnitude != null)
			newTime.gradientMagnitude = Arrays.copyOf(this.gradientMagnitude, this.gradientMagnitude.length);
		
		newTime.maxGradient = this.maxGradient; 
		newTime.minGradient = this.minGradient;
		newTime.fieldStats = new ScalarFieldStatistics(this.fieldStats); 
		
		return newTime;
	}
}
