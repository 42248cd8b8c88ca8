/*
 * Computes the mean, minimum, maximum and sample standard deviation of a float array once, in the
 * constructor; the getters only return those stored results.
 */
package stdata.attribute;

import java.io.Serializable;

public class ArrayStatistics implements Serializable
{
    private static final long serialVersionUID = 1239559582748863168L;
    /**
     * Min and max start at opposite infinities so the first element replaces both; an empty array
     * leaves them there and makes the average NaN.
     */
    float average = 0f, minValue = Float.POSITIVE_INFINITY, maxValue = Float.NEGATIVE_INFINITY, std;

    public ArrayStatistics(float[] values)
    {
        std = 0;

        for(int i = 0; i < values.length; i++)
        {
            average += values[i];

            if(values[i] < minValue)
                minValue = values[i];

            if(values[i] > maxValue)
                maxValue = values[i];
        }

        average /= values.length;

        // This second pass needs the finished mean; with one element the divisor below is 0,
        // giving NaN.
        for(int i = 0; i < values.length; i++)
            std += (values[i] - average) * (values[i] - average);

        // sample standard deviation
        std /= (values.length - 1.0f);

        std = (float) Math.sqrt(std);
    }

    public float getStandardDeviation()
    {
        return std;
    }

    public float getAverage()
    {
        return average;
    }

    public float getMinValue()
    {
        return minValue;
    }

    public float getMaxValue()
    {
        return maxValue;
    }
}
