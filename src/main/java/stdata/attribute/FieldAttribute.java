package stdata.attribute;

import java.io.Serializable;
import java.util.Random;

import stdata.DataType;

/**
 * Attribute whose value is a series of timesteps indexed 0 to getLength() - 1. getLength() must be
 * positive before calling the random methods.
 */
public abstract class FieldAttribute extends Attribute implements Serializable
{
    private static final long serialVersionUID = 1609848306607332740L;
    DataType datatype;

    //names of the attribute
    String itemType;
    /**
     * These names stay null until pushInformationToTimesteps runs, and toString then prints
     * "null".
     */
    String itemId;
    String attributeName;

    /**
     * Constructor a field attribute with a certain datatype
     * @param datatype Datatype
     */
    public FieldAttribute(DataType datatype)
    {
        this.datatype = datatype;
    }

    /**
     * Adds a timestep
     * @param timestep FieldTimestep
     */
    public abstract void addValue(FieldTimestep timestep);

    /**
     * Does nothing for a field attribute
     * @param strValue String
     */
    public void setValue(String strValue)
    {
    }

    /**
     * Gets the number of timesteps of the field attribute
     * @return length
     */
    public abstract int getLength();

    /**
     * Gets the timestep at the given time
     * @param time Time
     * @return the timestep
     */
    public abstract FieldTimestep getTimestep(int time);

    /**
     * Creates an array based on the shape of attribute's timestep
     * @param time Time
     * @return the array
     */
    public FloatArrayAttribute createShapeArray(int time)
    {
        return getTimestep(time).convertShapeToArray();
    }

    /**
     * Determines whether the shape at any timestep is near the reference shape
     * @param referenceShape ShapeDistribution
     * @return flag
     */
    public boolean isShapeEverNear(ShapeDistribution referenceShape)
    {
        // Returns false for an empty series.
        for(int t = 0; t < getLength(); t++)
        {
            FieldTimestep timestep = getTimestep(t);
            if(timestep.isShapeNear(referenceShape))
                return true;
        }
        return false;
    }

    /**
     * Determines whether a shape near the first reference shape is followed by one near the second reference shape within the interval
     * @param referenceShape1 ShapeDistribution
     * @param referenceShape2 ShapeDistribution
     * @param timeInterval interval
     * @return flag
     */
    public boolean doesShapeChange(ShapeDistribution referenceShape1, ShapeDistribution referenceShape2, int timeInterval)
    {
        int matchShape1Time = -1;

        // Every match of the first shape is tried, not just the earliest one.
        for(int t = 0; t < getLength(); t++)
        {
            FieldTimestep timestep = getTimestep(t);
            if(timestep.isShapeNear(referenceShape1))
            {
                matchShape1Time = t;
                // The second shape must follow strictly after the match, within timeInterval - 1
                // steps, clipped at the series end. Example: match at 3 with interval 4 checks 4,
                // 5 and 6. An interval of 1 or less never succeeds.
                for(int t2 = matchShape1Time + 1; t2 < Math.min(getLength(), matchShape1Time + timeInterval); t2++)
                {
                    FieldTimestep timestep2 = getTimestep(t2);
                    if(timestep2.isShapeNear(referenceShape2))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Determines whether the shape stays near the reference shape for the whole interval
     * @param referenceShape ShapeDistribution
     * @param timeInterval interval
     * @return flag
     */
    public boolean doesShapeSteadyState(ShapeDistribution referenceShape, int timeInterval)
    {
        int numMatchesInRow = 0;

        for(int t = 0;  t < getLength(); t++)
        {
            FieldTimestep timestep = getTimestep(t);
            if(timestep.isShapeNear(referenceShape))
            {
                // The matching step itself counts as the first of the run.
                numMatchesInRow = 1;
                // The window is clipped at the series end, so a run that starts fewer than
                // timeInterval steps from the end cannot reach the count. An interval of 0 or less
                // never succeeds. An interval of 1 succeeds on any match.
                for(int t2 = t + 1; t2 < Math.min(getLength(), t + timeInterval); t2++)
                {
                    FieldTimestep timestep2 = getTimestep(t2);
                    if(timestep2.isShapeNear(referenceShape))
                        numMatchesInRow++;
                    else
                        break;
                }

                if(numMatchesInRow == timeInterval)
                    return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the distance between the attribute and the other field is less than the reference distance
     * @param otherField FieldAttribute
     * @param distance Reference distance
     * @param minTime Minimum time
     * @return flag
     */
    public boolean isDistanceLessThan(FieldAttribute otherField, float distance, int minTime)
    {
        // Timesteps are paired by index, and only the overlap of the two series is checked.
        int minTimeSteps = Math.min(getLength(), otherField.getLength());

        if(minTimeSteps < minTime)
            return false;

        int timeStepsTrue = 0;
        for(int t = 0; t < minTimeSteps; t++)
        {
            FieldTimestep thisTimestep = getTimestep(t);
            FieldTimestep otherTimestep = otherField.getTimestep(t);

            // A miss resets the count, so minTime counts consecutive steps. Example: with minTime
            // 3 and hits at 2, 3 and 4, this returns true at 4. A minTime of 0 returns true at the
            // first step.
            if(thisTimestep.getDistance(otherTimestep) <= distance)
            {
                timeStepsTrue++;
            }
            else
                timeStepsTrue = 0;

            if(timeStepsTrue >= minTime)
                return true;
        }
        return false;
    }

    /**
     * Gets a random float distance from a random timestep between this field and the other field
     * @param otherField FieldAttribute
     * @param rand Random
     * @return the distance
     */
    public float getRandomDistance(FieldAttribute otherField, Random rand)
    {
        // The two indexes are drawn independently, so the paired timesteps usually come from
        // different times.
        FieldTimestep thisTimestep = getTimestep(rand.nextInt(getLength()));
        FieldTimestep otherTimestep = otherField.getTimestep(rand.nextInt(otherField.getLength()));

        return thisTimestep.getDistance(otherTimestep);
    }

    /**
     * Gets a random timestep
     * @param rand Random
     * @return the timestep
     */
    public FieldTimestep getRandomTimestep(Random rand)
    {
        return getTimestep(rand.nextInt(getLength()));
    }

    /**
     * Pushes information from the attribute to the timesteps
     * @param itemType Type of Attribute
     * @param itemId Id of Attribute
     * @param start Start time
     * @param attributeName Name of Attribute
     */
    public void pushInformationToTimesteps(String itemType, String itemId, int start, String attributeName)
    {
        this.itemType = itemType;
        this.itemId = itemId;
        this.attributeName = attributeName;

        for(int t = 0; t < getLength(); t++)
        {
            FieldTimestep timestep = getTimestep(t);
            // Timestep t is given the absolute time start + t.
            timestep.pushInformationToTimesteps(itemType, itemId, attributeName, start + t);
        }
    }

    /**
     * Converts attribute's information into a string
     * @return string
     */
    public String toString()
    {
        return "FieldAttribute " + attributeName + " on item type " + itemType + " and id " + itemId;
    }
}
