package stdata.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FloatArrayAttributeTest {

	/** Duration 1 needs two qualifying values in a row; a non-qualifying first value starts no run. */
	@Test
	public void durationRunStartsAtAQualifyingValue() {
		FloatArrayAttribute rising = new FloatArrayAttribute();
		rising.setValue("1,5");
		FloatArrayAttribute falling = new FloatArrayAttribute();
		falling.setValue("5,1");
		FloatAttribute split = new FloatAttribute(3);
		assertFalse(rising.attributeIsGreaterThanOrEqualsForDuration(split, 1));
		assertFalse(falling.attributeIsLessThanOrEqualsForDuration(split, 1));
		assertTrue(rising.attributeIsGreaterThanOrEqualsForDuration(split, 0));
		assertTrue(falling.attributeIsLessThanOrEqualsForDuration(split, 0));
	}

	/** A constant window has deviation 0, even where rounding leaves a tiny negative variance. */
	@Test
	public void constantWindowHasZeroDeviation() {
		ShapeletStatistics stats = new ShapeletStatistics(new float[] {0.7f, 0.7f, 0.7f, 0.7f, 0.7f});
		assertEquals(0.0f, stats.getStandardDeviation(1, 5), 0.0f);
	}
}
