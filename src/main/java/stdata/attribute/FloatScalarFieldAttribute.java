/*
 * Keeps an ordered series of float scalar field timesteps and answers threshold questions about it
 * over time. Timesteps are appended in order through addValue, and index t always means the t-th
 * appended timestep. Each is...Always method requires a per-timestep test to hold at every step,
 * and each is...Ever method requires it at one step at least, both stopping at the first step that
 * decides the answer. The create...Array methods turn one per-timestep quantity into a
 * FloatArrayAttribute indexed by timestep and initialize its statistics, so array-level queries
 * can run on it.
 */
package stdata.attribute;

import java.io.Serializable;
import java.util.ArrayList;

import stdata.DataType;

public class FloatScalarFieldAttribute extends FieldAttribute implements Serializable {
	
	private static final long serialVersionUID = 3570333867701256962L;
	
	/**
	 * Insertion order is the time order; position t here is the index used by getTimestep and by
	 * every array built below.
	 */
	ArrayList<FloatScalarFieldTimestep> values = new ArrayList<FloatScalarFieldTimestep>();
	
	public FloatScalarFieldAttribute(DataType datatype){
		super(datatype);
	}

	@Override
	public void addValue(FieldTimestep timestep){
		// The cast throws ClassCastException for any other FieldTimestep subtype, so the list only
		// ever holds FloatScalarFieldTimestep objects, which the casts in the query methods depend
		// on.
		FloatScalarFieldTimestep ftimestep = (FloatScalarFieldTimestep) timestep;
		this.values.add(ftimestep);
	}
	
	@Override
	public int getLength(){
		return this.values.size();
	}
	
	@Override
	public FieldTimestep getTimestep(int i){
		return this.values.get(i);
	}
	
	/**
	 * Calls calculateGradient on every stored timestep in order; timesteps added afterwards are
	 * not covered until this runs again.
	 */
	public void calculateAllGradients(){
		for(FloatScalarFieldTimestep timestep: this.values){
			timestep.calculateGradient();
		}
	}
	
	
	/**
	 * An empty series returns true, since no timestep can fail. Otherwise it returns false at the
	 * first failing timestep: with three timesteps where the second fails, only two are checked.
	 */
	public boolean isAlwaysGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(!timestep.isGreaterThanOrEqualTo(value)){
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * An empty series returns false; otherwise it returns true at the first timestep that passes,
	 * and later timesteps are not examined.
	 */
	public boolean isEverGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(timestep.isGreaterThanOrEqualTo(value)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Uses the same all-timesteps pattern with each timestep's minimum test. The Maximum, Average,
	 * StandardDeviation, Area and Volume pairs below repeat this Always/Ever pairing, each with
	 * its own per-timestep test.
	 */
	public boolean isFieldMinimumAlwaysGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(!timestep.isMinimumGreaterThanOrEqualTo(value)){
				return false;
			}
		}
		return true;
	}
	
	
	public boolean isFieldMinimumEverGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(timestep.isMinimumGreaterThanOrEqualTo(value)){
				return true;
			}
		}
		return false;
	}
	
	
	public boolean isFieldMaximumAlwaysGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(!timestep.isMaximumGreaterThanOrEqualTo(value)){
				return false;
			}
		}
		return true;
	}
	
	
	public boolean isFieldMaximumEverGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(timestep.isMaximumGreaterThanOrEqualTo(value)){
				return true;
			}
		}
		return false;
	}
	
	
	public boolean isFieldAverageAlwaysGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(!timestep.isAverageGreaterThanOrEqualTo(value)){
				return false;
			}
		}
		return true;
	}
	
	
	public boolean isFieldAverageEverGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(timestep.isAverageGreaterThanOrEqualTo(value)){
				return true;
			}
		}
		return false;
	}
	
	
	public boolean isFieldStandardDeviationAlwaysGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(!timestep.isStandardDeviationGreaterThanOrEqualTo(value)){
				return false;
			}
		}
		return true;
	}
	
	
	public boolean isFieldStandardDeviationEverGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(timestep.isStandardDeviationGreaterThanOrEqualTo(value)){
				return true;
			}
		}
		return false;
	}
	
	
	public boolean isFieldAreaAlwaysGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(!timestep.isAreaGreaterThanOrEqualTo(value)){
				return false;
			}
		}
		return true;
	}
	
	
	public boolean isFieldAreaEverGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(timestep.isAreaGreaterThanOrEqualTo(value)){
				return true;
			}
		}
		return false;
	}
	
	
	public boolean isFieldVolumeAlwaysGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(!timestep.isVolumeGreaterThanOrEqualTo(value)){
				return false;
			}
		}
		return true;
	}
	
	
	public boolean isFieldVolumeEverGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(timestep.isVolumeGreaterThanOrEqualTo(value)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Only an Ever form of the less-or-equal test exists here; it is true at the first passing
	 * timestep and false for an empty series.
	 */
	public boolean isEverLessThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(timestep.isLessThanOrEqualTo(value)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * The gradient test is made on each timestep as it stands. Nothing here calls
	 * calculateAllGradients first.
	 */
	public boolean isGradientMagnitudeEverGreaterThanOrEqualTo(ScalarAttribute value){
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			if(timestep.isGradientMagnitudeGreaterThanOrEqualTo(value)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Entry t is the float held by timestep t's maximum gradient magnitude. With a single timestep
	 * the result gets array statistics but no shapelet statistics, because initializeStatistics
	 * builds those only for lengths above 1.
	 */
	public FloatArrayAttribute createMaxGradientArray(){
		FloatArrayAttribute maxArray = new FloatArrayAttribute(this.getLength());
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			maxArray.setValue(timestep.getMaximumGradientMagnitude().value, t);
		}
		// The FloatArrayAttribute(int) constructor leaves the statistics unset, so this call after
		// the loop is needed before getAverage or the other statistic getters can be used on the
		// result.
		maxArray.initializeStatistics();
		return maxArray;
	}
	
	
	public FloatArrayAttribute createMinGradientArray(){
		FloatArrayAttribute minArray = new FloatArrayAttribute(this.getLength());
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			minArray.setValue(timestep.getMinimumGradientMagnitude().value, t);
		}
		minArray.initializeStatistics();
		return minArray;
	}
	
	
	/**
	 * Entry t is timestep t's field maximum taken from its fieldStats. The minimum, average,
	 * standard deviation, area and volume arrays below use the same layout, one value per
	 * timestep.
	 */
	public FloatArrayAttribute createMaxArray(){
		FloatArrayAttribute maxArray = new FloatArrayAttribute(this.getLength());
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			maxArray.setValue(timestep.fieldStats.getMaxValue(), t);
		}
		maxArray.initializeStatistics();
		return maxArray;
	}
	
	
	public FloatArrayAttribute createMinArray(){
		FloatArrayAttribute minArray = new FloatArrayAttribute(this.getLength());
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			minArray.setValue(timestep.fieldStats.getMinValue(), t);
		}
		minArray.initializeStatistics();
		return minArray;
	}
	
	
	public FloatArrayAttribute createAverageArray(){
		FloatArrayAttribute averageArray = new FloatArrayAttribute(this.getLength());
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			averageArray.setValue(timestep.fieldStats.getAverage(), t);
		}
		averageArray.initializeStatistics();
		return averageArray;
	}
	
	
	public FloatArrayAttribute createStdArray(){
		FloatArrayAttribute stdArray = new FloatArrayAttribute(this.getLength());
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			stdArray.setValue(timestep.fieldStats.getStandardDeviation(), t);
		}
		stdArray.initializeStatistics();
		return stdArray;
	}
	
	
	public FloatArrayAttribute createAreaArray(){
		FloatArrayAttribute areaArray = new FloatArrayAttribute(this.getLength());
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			areaArray.setValue(timestep.fieldStats.getArea(), t);
		}
		areaArray.initializeStatistics();
		return areaArray;
	}
	
	
	public FloatArrayAttribute createVolumeArray(){
		FloatArrayAttribute volArray = new FloatArrayAttribute(this.getLength());
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			volArray.setValue(timestep.fieldStats.getVolume(), t);
		}
		volArray.initializeStatistics();
		return volArray;
	}
	


	@Override
	public Attribute deepCopy() {
		// The new attribute gets the same datatype reference, and each timestep is replaced by the
		// result of its own deepCopy. addValue then requires that result to be a
		// FloatScalarFieldTimestep.
		FloatScalarFieldAttribute newAttr = new FloatScalarFieldAttribute(this.datatype);
		for(int t = 0; t < this.getLength(); t++){
			FieldTimestep newStep = this.getTimestep(t).deepCopy();
			newAttr.addValue(newStep);
		}
		return newAttr;
	}

	public ScalarAttribute getMinimumOverAllTime() {
		// Starting at positive infinity means an empty series returns positive infinity. Timestep
		// minima 3, -1 and 2 give -1. A NaN minimum never passes the < test, so it is skipped.
		float minValue = Float.POSITIVE_INFINITY;
		for(int t = 0; t < this.getLength(); t++){
			FloatScalarFieldTimestep timestep = (FloatScalarFieldTimestep) this.getTimestep(t);
			float min = timestep.fieldStats.getMinValue();
			if(min < minValue){
				minValue = min;
			}
		}
		return new FloatAttribute(minValue);
	}


}
