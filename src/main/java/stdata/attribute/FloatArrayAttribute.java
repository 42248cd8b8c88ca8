package stdata.attribute;

import java.io.Serializable;
import java.util.Random;

/**
 * A float series attribute. The shapelet and array statistics are built from the values and must
 * be rebuilt with initializeStatistics whenever the values array is replaced or filled element by
 * element.
 */
public class FloatArrayAttribute extends ArrayAttribute implements Serializable {
	
	private static final long serialVersionUID = 6470683288146804563L;
	
	float[] values;
	ShapeletStatistics shapeletStats;
	ArrayStatistics arrayStats;

	public FloatArrayAttribute(){
		
	}
	
	public FloatArrayAttribute(int length){
		this.values = new float[length];
	}

	/**
	 * Splits on commas or runs of spaces. Example: "1 , 2  3" becomes "1,2,3" and yields three
	 * values. A leading space leaves an empty first token, which Float.parseFloat rejects with
	 * NumberFormatException.
	 */
	public void setValue(String strValue){
		// used for parsing CSV files.
		strValue = strValue.replaceAll("\\s*,\\s*", ",");	// remove spaces on either side of a comma.
		// This runs after the comma cleanup, so any spaces still present can only be separators.
		strValue = strValue.replaceAll(" +", ",");			// values separated by spaces instead of commas
		String[] tokens = strValue.split(",");
		this.values = new float[tokens.length];
		for(int i = 0; i < this.values.length; i++){
			String token = tokens[i];
			if(token.equalsIgnoreCase("nan")){
				token = "NaN";
			}
			values[i] = Float.parseFloat(token);
		}
		this.initializeStatistics();
	}
	
	/**
	 * Arrays of 0 or 1 values get null shapelet statistics; getShapeletDistance checks for that
	 * null.
	 */
	public void initializeStatistics(){
		if(this.values.length > 1){
			// can only initialize shapelet statistics if length > 1.
			this.shapeletStats = new ShapeletStatistics(this.values);
		}else{
			this.shapeletStats = null;
		}
		this.arrayStats = new ArrayStatistics(this.values);
	}
	
	/**
	 * This does not refresh the statistics.
	 */
	public void setValue(float value, int index){
		this.values[index] = value;
	}
	
	/**
	 * Only an exact FloatAttribute is accepted. An empty array gives true, and any NaN element
	 * gives false.
	 */
	public boolean attributeAllEquals(Attribute attr){
		if(!(attr.getClass() == FloatAttribute.class)){
			return false;
		}else{
			FloatAttribute otherAttr = (FloatAttribute) attr;
			for(int i = 0; i < this.values.length; i++){
				if(this.values[i] != otherAttr.value){
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * An empty array gives false.
	 */
	public boolean attributeAnyEquals(Attribute attr){
		if(!(attr.getClass() == FloatAttribute.class)){
			return false;
		}else{
			FloatAttribute otherAttr = (FloatAttribute) attr;
			for(int i = 0; i < this.values.length; i++){
				if(this.values[i] == otherAttr.value){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * An empty array gives true. A NaN element never fails the < test.
	 */
	public boolean attributeAreAllGreaterThanOrEqualTo(Attribute attr) {
		if(!(attr.getClass() == FloatAttribute.class)){
			return false;
		}else{
			FloatAttribute otherAttr = (FloatAttribute) attr;
			for(int i = 0; i < this.values.length; i++){
				if(this.values[i] < otherAttr.value){
					return false;
				}
			}
			return true;
		}
	}
	

	@Override
	public boolean attributeIsAnyGreaterThanOrEqualTo(Attribute attr) {
		if(!(attr.getClass() == FloatAttribute.class)){
			return false;
		}else{
			FloatAttribute otherAttr = (FloatAttribute) attr;
			for(int i = 0; i < this.values.length; i++){
				if(this.values[i] >= otherAttr.value){
					return true;
				}
			}
			return false;
		}
	
	}
	
	
		
	public int getLength(){
		return this.values.length;
	}
	
	public float getValue(int index){
		return this.values[index];
	}

	/**
	 * Picks one element uniformly. An empty array makes nextInt throw IllegalArgumentException.
	 */
	@Override
	public ScalarAttribute getRandomValue(Random random) {
		float randomValue = this.values[random.nextInt(this.values.length)];
		return new FloatAttribute(randomValue);
	}

	/**
	 * Element t is values[t + d] - values[t]. Example: [1, 4, 9] with d = 1 gives [3, 5], and with
	 * d = 2 gives [8]. The result's statistics are not built here.
	 */
	@Override
	public ArrayAttribute calculatePartialDerivative(int timeDifference) {
		// Returns an array that is shorter than the input, because the initial values do not correspond to anything anymore.
		// If the timedifference is at least the length of the current array, no partial derivative can be taken and the method returns null.
		if(timeDifference >= this.values.length){
			return null;
		}
		
		FloatArrayAttribute differences = new FloatArrayAttribute();
		float[] differenceValues = new float[this.values.length - timeDifference];
		for(int t = 0; t < this.values.length - timeDifference; t++){
			differenceValues[t] = this.values[t + timeDifference] - this.values[t];
		}
		differences.values = differenceValues;
		return differences;	
	}

	/**
	 * The count is the number of consecutive qualifying values after the first one in a run, so
	 * duration 2 needs three in a row. Example: [5, 6, 7] against 5 with duration 2 returns true
	 * at index 2. Duration 0 is met by any single qualifying value.
	 */
	@Override
	public boolean attributeIsGreaterThanOrEqualsForDuration(ScalarAttribute splitValue, int duration) {
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		int lastTimeAbove = -2;	// no qualifying value yet, so index 0 never continues a run
		int durationAbove = 0;
		for(int i = 0; i < this.values.length; i++){
			if(this.values[i] >= fAttr.value){
				if(lastTimeAbove == (i-1)){
					// i.e. subsequent above-values have to be found to add to the duration
					durationAbove++;						
				}else{
					// i.e. the find is not subsequent, so a new start of duration is set.
					durationAbove = 0;
				}
				lastTimeAbove = i;
				if(durationAbove >= duration){
					return true;
				}
			}
		}
		return false;				
	}

	/**
	 * Same run counting as the greater-or-equal version, using <= instead.
	 */
	@Override
	public boolean attributeIsLessThanOrEqualsForDuration(ScalarAttribute splitValue, int duration) {
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		int lastTimeBelow = -2;	// no qualifying value yet, so index 0 never continues a run
		int durationBelow = 0;
		for(int i = 0; i < this.values.length; i++){
			if(this.values[i] <= fAttr.value){
				if(lastTimeBelow == (i-1)){
					// i.e. subsequent below-values have to be found to add to the duration
					durationBelow++;						
				}else{
					// i.e. the find is not subsequent, so a new start of duration is set.
					durationBelow = 0;
				}
				lastTimeBelow = i;
				if(durationBelow >= duration){
					return true;
				}
			}
		}
		return false;	
	}

	/**
	 * The length is drawn from 0 to n - 1, so the subsequence is always shorter than the source.
	 * When the length is not 1, the start is drawn so that the window ends before the last
	 * element. An empty source makes nextInt throw IllegalArgumentException.
	 */
	public FloatArrayAttribute getRandomSubsequence(Random random){
		int length = random.nextInt(this.values.length);
		int start;
		if(length == 1){
			start = 0;
		}else{
			start = random.nextInt(this.values.length - length);
		}
		FloatArrayAttribute subsequence = new FloatArrayAttribute(length);
		for(int i = 0; i < length; i++){
			subsequence.setValue(this.values[ (start + i)], i);
		}
		subsequence.initializeStatistics();
		return subsequence;
	}
	
	/**
	 * Returns the smallest sqrt(2(1 - r)) over every window of this array as long as the shapelet,
	 * where r is the Pearson correlation. With r in [-1, 1] the result lies in [0, 2]. It is
	 * positive infinity when either side has no shapelet statistics or when no window fits.
	 */
	public float getShapeletDistance(FloatArrayAttribute shapelet){
		float minDistance = Float.POSITIVE_INFINITY;
		float precision = .001f; // needed, due to floating point precision issues. If the result is smaller than this precision number, it's just set to zero.
		
		// No shapelet distance can be calculated, if either of these two arrays has only one item. 
		// therefore, it is checked here as well.
		if((this.shapeletStats != null) && (shapelet.shapeletStats != null)){
				
			int shapeletLength = shapelet.getLength();
			// The statistics are queried with a 1-based start and a length: 1 for the shapelet's
			// first element, and i + 1 for the window at array index i.
			float meanShapelet = shapelet.shapeletStats.getMean(1, shapeletLength);
			float stdShapelet = shapelet.shapeletStats.getStandardDeviation(1, shapeletLength);
		
			for(int i = 0; i < this.values.length; i++){
				// Loops through all possible start places where the shapelet should be found.
				if(( i + shapeletLength) <= this.values.length){
					float meanThis= this.shapeletStats.getMean(i + 1, shapeletLength);
					float stdThis = this.shapeletStats.getStandardDeviation(i + 1, shapeletLength);
								
					// calculate the Pearson Correlation Coefficient (minus).
					float sumMult = 0;
					for(int j = 0; j < shapeletLength; j++){
						sumMult = sumMult + this.values[(i+j)]*shapelet.values[j];
					}
					// r = (sum of x*y - n*meanX*meanY) / (n*stdX*stdY), with n the shapelet
					// length.
					float correlationCoefficient = (  sumMult - ((float) shapeletLength)*meanShapelet*meanThis ) / (  ((float) shapeletLength)*stdShapelet*stdThis  );
					// Use a more complex distance, based on the correlation coefficient.
					float dist = 2*(1.0f - correlationCoefficient);
					// Rounding can push r slightly above 1, which gives a tiny negative dist and a
					// NaN square root. Snapping to zero avoids this, so a near-perfect match
					// counts as an exact one.
					if(Math.abs(dist - 0.0f) < precision){
						dist = 0;
					}
					
					if(dist < minDistance){
						minDistance = dist;
					}
				}
			}
			return (float) Math.sqrt(minDistance);
		}else{
			return minDistance;
		}
	}

	/**
	 * The values are copied and the statistics rebuilt, so the copy shares no array with the
	 * original.
	 */
	@Override
	public FloatArrayAttribute deepCopy() {
		FloatArrayAttribute newAttr = new FloatArrayAttribute(this.values.length);
		for(int i = 0; i < this.values.length; i++){
			newAttr.setValue(this.values[i], i);
		}
		newAttr.initializeStatistics();
		return newAttr;
	}

	public ScalarAttribute getAverage() {
		return new FloatAttribute(this.arrayStats.getAverage());
	}

	public ScalarAttribute getMaxValue() {
		return new FloatAttribute(this.arrayStats.getMaxValue());
	}

	public ScalarAttribute getMinValue() {
		return new FloatAttribute(this.arrayStats.getMinValue());
	}

	public ScalarAttribute getStandardDeviation() {
		return new FloatAttribute(this.arrayStats.getStandardDeviation());
	}

	/**
	 * Equality counts as greater. A split value that is not a FloatAttribute throws
	 * ClassCastException.
	 */
	public boolean attributeAverageGreaterThan(ScalarAttribute splitValue) {
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if(this.arrayStats.getAverage() >= fAttr.value){
			return true;
		}else{
			return false;
		}
	}

	public boolean attributeMaxValueGreaterThan(ScalarAttribute splitValue) {
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if(this.arrayStats.getMaxValue() >= fAttr.value){
			return true;
		}else{
			return false;
		}
	}

	public boolean attributeMinValueGreaterThan(ScalarAttribute splitValue) {
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if(this.arrayStats.getMinValue() >= fAttr.value){
			return true;
		}else{
			return false;
		}
	}

	public boolean attributeStandardDeviationValueGreaterThan(ScalarAttribute splitValue) {
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if(this.arrayStats.getStandardDeviation() >= fAttr.value){
			return true;
		}else{
			return false;
		}
	}

}
