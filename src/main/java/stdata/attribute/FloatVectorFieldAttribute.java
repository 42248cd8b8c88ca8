/*
 * Holds an ordered series of vector-field timesteps for one data type and answers questions about
 * them across time. The calculateAll methods ask each stored timestep to compute divergence,
 * deformation or horizontal vorticity. The ...Ever methods scan the timesteps in order and return
 * true at the first one that meets a threshold at the given level. The create methods copy one
 * summary value per timestep into a new FloatArrayAttribute indexed by time, then initialize its
 * statistics. Every timestep added must be a FloatVectorFieldTimestep, because addValue and the
 * create methods cast to that type.
 */
package stdata.attribute;

import java.io.Serializable;
import java.util.ArrayList;

import stdata.DataType;

import utilities.CompassPoints;

public class FloatVectorFieldAttribute extends FieldAttribute implements Serializable {

	private static final long serialVersionUID = -9199822661104419153L;
    
    /**
     * Timesteps in insertion order; a timestep's list index is the time index t used by
     * getTimestep and by every create method.
     */
    ArrayList<FloatVectorFieldTimestep> values;
   
    /**
     * Starts with no timesteps, so until addValue is called each ...Ever method returns false and
     * each create method returns a zero-length array.
     */
    public FloatVectorFieldAttribute(DataType datatype) {
        super(datatype);
        values = new ArrayList<FloatVectorFieldTimestep>();
    }
    
    /**
     * Asks each timestep, in list order, to calculate its divergence; nothing is returned or
     * stored on this object itself.
     */
    public void calculateAllDivergence() {
		for (FloatVectorFieldTimestep timestep : values) {
		    timestep.calculateDivergence();
		}
	}
        
    @Override
    public void addValue(FieldTimestep timestep) {
    	// The cast throws ClassCastException for any other FieldTimestep subtype, so the list only
    	// ever holds FloatVectorFieldTimestep objects.
    	FloatVectorFieldTimestep ftimestep = (FloatVectorFieldTimestep)timestep;
        values.add(ftimestep);
    }

    @Override
    public int getLength() {
        return values.size();
    }

    @Override
    public FieldTimestep getTimestep(int t) {
    	// Delegates to ArrayList.get, so a t outside 0 to getLength()-1 throws
    	// IndexOutOfBoundsException.
    	return values.get(t);
    }
    
	/**
	 * True as soon as one timestep reports divergence at or above splitValue at zLevel; later
	 * timesteps are not checked.
	 */
	public boolean isDivergenceEverGreaterThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		for (FloatVectorFieldTimestep timestep : values) {
			if (timestep.isDivergenceGreaterThanOrEqualTo(splitValue, zLevel)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same first-match scan, using each timestep's own convergence test at zLevel.
	 */
	public boolean isConvergenceEverLessThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		for (FloatVectorFieldTimestep timestep : values) {
			if (timestep.isConvergenceLessThanOrEqualTo(splitValue, zLevel)) {
				return true;
			}
		}
		
		return false;
	}
	
	public void calculateAllDeformation() {
		for (FloatVectorFieldTimestep timestep : values) {
		    timestep.calculateDeformation();
		}
	}
	
	/**
	 * Each deformation and vorticity ...Ever method below uses the same any-timestep scan; they
	 * differ only in which per-timestep test they call and whether it is the at-or-above or the
	 * at-or-below form.
	 */
	public boolean isShearingDeformationEverGreaterThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		for (FloatVectorFieldTimestep timestep : values) {
			if (timestep.isShearingGreaterThanOrEqualTo(splitValue, zLevel)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isShearingDeformationEverLessThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		for (FloatVectorFieldTimestep timestep : values) {
			if (timestep.isShearingLessThanOrEqualTo(splitValue, zLevel)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isStretchingDeformationEverGreaterThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		for (FloatVectorFieldTimestep timestep : values) {
			if (timestep.isStretchingGreaterThanOrEqualTo(splitValue, zLevel)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isStretchingDeformationEverLessThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		for (FloatVectorFieldTimestep timestep : values) {
			if (timestep.isStretchingLessThanOrEqualTo(splitValue, zLevel)) {
				return true;
			}
		}
		
		return false;
	}
	
	public void calculateAllHorizontalVorticity() {
		for (FloatVectorFieldTimestep timestep : values) {
		    timestep.calculateHorizontalVorticity();
		}
	}
	
	public boolean isHorizontalVorticityEverGreaterThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		for (FloatVectorFieldTimestep timestep : values) {
			if (timestep.isHorizontalVorticityGreaterThanOrEqualTo(splitValue, zLevel)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isHorizontalVorticityEverLessThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		for (FloatVectorFieldTimestep timestep : values) {
			if (timestep.isHorizontalVorticityLessThanOrEqualTo(splitValue, zLevel)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Matches if any single timestep's average horizontal vorticity angle at zLevel is close to
	 * splitAngle; the timestep's own test decides what close means.
	 */
	public boolean isAverageHorizontalVorticityAngleCloseTo(CompassPoints splitAngle, int zLevel) {
		for (FloatVectorFieldTimestep timestep : values) {
			if (timestep.isAverageHorizontalVorticityAngleCloseTo(splitAngle, zLevel)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Element t holds timestep t's maxDivergence at zLevel, so zLevel must be a valid index into
	 * every timestep's array. Otherwise the loop throws ArrayIndexOutOfBoundsException partway
	 * through.
	 */
	public FloatArrayAttribute createMaxDivergenceArray(int zLevel) {
	    FloatArrayAttribute maxArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	maxArray.setValue(timestep.maxDivergence[zLevel], t);
	    }
	    // Called once, after every element is set, so whatever it derives sees the whole series.
	    maxArray.initializeStatistics();
	    return maxArray;
	}
	
	/**
	 * Collapses each timestep's levels into one number: the largest maxDivergence among levels
	 * whose divergenceValid flag is set. For example, level maxima [3, 7, 5] with flags [true,
	 * false, true] give 5, because level 1 is skipped.
	 */
	public FloatArrayAttribute createOverallMaxDivergenceArray() {
	    FloatArrayAttribute maxArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	// Starting at negative infinity lets the first valid finite level replace it.
	    	float thisMax = Float.NEGATIVE_INFINITY;
	    	for (int z=0;z<timestep.maxDivergence.length;z++) {
	    		// divergenceValid is read with the same z, so it needs at least as many entries as
	    		// maxDivergence.
	    		if (timestep.divergenceValid[z] && timestep.maxDivergence[z] > thisMax)
	    			thisMax = timestep.maxDivergence[z];
	    	}
	    	// If no level qualified, including a zero-length array, the sentinel is still in place
	    	// and 0 is stored for that timestep instead.
	    	if (thisMax == Float.NEGATIVE_INFINITY)
	    		maxArray.setValue(0, t); 
	    	else
	    		maxArray.setValue(thisMax, t); 
	    }
	    maxArray.initializeStatistics();
	    return maxArray;
	}
	
	/**
	 * Element t is timestep t's minDivergence value at zLevel, under the same index requirement as
	 * createMaxDivergenceArray.
	 */
	public FloatArrayAttribute createMinConvergenceArray(int zLevel) {
		FloatArrayAttribute minArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	minArray.setValue(timestep.minDivergence[zLevel], t);
	    }	    
	    minArray.initializeStatistics();
	    return minArray;
	}
	
	/**
	 * Mirror of the overall maximum: the smallest minDivergence over levels flagged in
	 * divergenceValid, or 0 when none qualify. Levels [-2, -6, -1] with flags [true, true, false]
	 * give -6.
	 */
	public FloatArrayAttribute createOverallMinConvergenceArray() {
	    FloatArrayAttribute minArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	float thisMin = Float.POSITIVE_INFINITY;
	    	for (int z=0;z<timestep.minDivergence.length;z++) {
	    		if (timestep.divergenceValid[z] && timestep.minDivergence[z] < thisMin)
	    			thisMin = timestep.minDivergence[z];
	    	}
	    	if (thisMin == Float.POSITIVE_INFINITY)
	    		minArray.setValue(0, t); 
	    	else
	    		minArray.setValue(thisMin, t); 
	    }	    
	    minArray.initializeStatistics();
	    return minArray;
	}
	
	public FloatArrayAttribute createMaxShearingArray(int zLevel) {
	    FloatArrayAttribute maxArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	maxArray.setValue(timestep.maxShearingDeformation[zLevel], t);
	    }	    
	    maxArray.initializeStatistics();
	    return maxArray;
	}
	
	/**
	 * Same level reduction as for divergence, but validity comes from deformationValid, which the
	 * shearing and stretching arrays share.
	 */
	public FloatArrayAttribute createOverallMaxShearingArray() {
	    FloatArrayAttribute maxArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	float thisMax = Float.NEGATIVE_INFINITY;
	    	for (int z=0;z<timestep.maxShearingDeformation.length;z++) {
	    		if (timestep.deformationValid[z] && timestep.maxShearingDeformation[z] > thisMax)
	    			thisMax = timestep.maxShearingDeformation[z];
	    	}
	    	if (thisMax == Float.NEGATIVE_INFINITY)
	    		maxArray.setValue(0, t); 
	    	else
	    		maxArray.setValue(thisMax, t); 
	    }	    
	    maxArray.initializeStatistics();
	    return maxArray;
	}
	
	public FloatArrayAttribute createMinShearingArray(int zLevel) {
	    FloatArrayAttribute minArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	minArray.setValue(timestep.minShearingDeformation[zLevel], t);
	    }	    
	    minArray.initializeStatistics();
	    return minArray;
	}
	
	/**
	 * Smallest minShearingDeformation over levels valid in deformationValid, or 0 when none are.
	 */
	public FloatArrayAttribute createOverallMinShearingArray() {
	    FloatArrayAttribute minArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	float thisMin = Float.POSITIVE_INFINITY;
	    	for (int z=0;z<timestep.minShearingDeformation.length;z++) {
	    		if (timestep.deformationValid[z] && timestep.minShearingDeformation[z] < thisMin)
	    			thisMin = timestep.minShearingDeformation[z];
	    	}
	    	if (thisMin == Float.POSITIVE_INFINITY)
	    		minArray.setValue(0, t); 
	    	else
	    		minArray.setValue(thisMin, t); 
	    }	 	    
	    minArray.initializeStatistics();
	    return minArray;
	}
	
	public FloatArrayAttribute createMaxStretchingArray(int zLevel) {
	    FloatArrayAttribute maxArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	maxArray.setValue(timestep.maxStretchingDeformation[zLevel], t);
	    }	    
	    maxArray.initializeStatistics();
	    return maxArray;
	}
	
	/**
	 * Largest maxStretchingDeformation over valid levels, or 0 when none are.
	 */
	public FloatArrayAttribute createOverallMaxStretchingArray() {
	    FloatArrayAttribute maxArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	float thisMax = Float.NEGATIVE_INFINITY;
	    	for (int z=0;z<timestep.maxStretchingDeformation.length;z++) {
	    		if (timestep.deformationValid[z] && timestep.maxStretchingDeformation[z] > thisMax)
	    			thisMax = timestep.maxStretchingDeformation[z];
	    	}
	    	if (thisMax == Float.NEGATIVE_INFINITY)
	    		maxArray.setValue(0, t); 
	    	else
	    		maxArray.setValue(thisMax, t); 
	    }	 	    
	    maxArray.initializeStatistics();
	    return maxArray;
	}
	
	public FloatArrayAttribute createMinStretchingArray(int zLevel) {
	    FloatArrayAttribute minArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	minArray.setValue(timestep.minStretchingDeformation[zLevel], t);
	    }	    
	    minArray.initializeStatistics();
	    return minArray;
	}
	
	/**
	 * Smallest minStretchingDeformation over valid levels, or 0 when none are.
	 */
	public FloatArrayAttribute createOverallMinStretchingArray() {
	    FloatArrayAttribute minArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	float thisMin = Float.POSITIVE_INFINITY;
	    	for (int z=0;z<timestep.minStretchingDeformation.length;z++) {
	    		if (timestep.deformationValid[z] && timestep.minStretchingDeformation[z] < thisMin)
	    			thisMin = timestep.minStretchingDeformation[z];
	    	}
	    	if (thisMin == Float.POSITIVE_INFINITY)
	    		minArray.setValue(0, t); 
	    	else
	    		minArray.setValue(thisMin, t); 
	    }	 	    
	    minArray.initializeStatistics();
	    return minArray;
	}
	
	/**
	 * Unlike the other per-level arrays, a timestep whose maxHorizontalVorticity is null or has no
	 * entry at zLevel does not throw. It gets negative infinity instead, a value that loses every
	 * maximum comparison.
	 */
	public FloatArrayAttribute createMaxVorticityArray(int zLevel) {
	    FloatArrayAttribute maxArray = new FloatArrayAttribute(getLength());
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	if (timestep.maxHorizontalVorticity != null && zLevel < timestep.maxHorizontalVorticity.length)
	    		maxArray.setValue(timestep.maxHorizontalVorticity[zLevel], t);
	    	else
	    		maxArray.setValue(Float.NEGATIVE_INFINITY, t);
	    }	    
	    maxArray.initializeStatistics();
	    return maxArray;
	}
	
	/**
	 * A missing minimum vorticity at zLevel gives positive infinity, a value that loses every
	 * minimum comparison.
	 */
	public FloatArrayAttribute createMinVorticityArray(int zLevel) {
	    FloatArrayAttribute minArray = new FloatArrayAttribute(getLength());	
	    for (int t=0;t<getLength();t++) {
	    	FloatVectorFieldTimestep timestep = (FloatVectorFieldTimestep)getTimestep(t);
	    	if (timestep.minHorizontalVorticity != null && zLevel < timestep.minHorizontalVorticity.length)
	    		minArray.setValue(timestep.minHorizontalVorticity[zLevel], t);
	    	else
	    		minArray.setValue(Float.POSITIVE_INFINITY, t);
	    }	    
	    minArray.initializeStatistics();
	    return minArray;
	}

	@Override
	public Attribute deepCopy() {
		// The copy shares this object's datatype reference but has its own list. Each entry is
		// made by the timestep's own deepCopy and added in the same order, so time indices match.
		FloatVectorFieldAttribute newAttr = new FloatVectorFieldAttribute(datatype);
		for (int t = 0; t<getLength(); t++) {
			FieldTimestep newTime = getTimestep(t).deepCopy();
			newAttr.addValue(newTime);
		}
		return newAttr;
	}
}
