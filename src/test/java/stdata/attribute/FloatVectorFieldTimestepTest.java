package stdata.attribute;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import utilities.CompassPoints;

public class FloatVectorFieldTimestepTest {

	/** Vorticity pointing just past -π is close to W (+π) across the seam. */
	@Test
	public void vorticityAngleIsCloseAcrossTheSeam() throws Exception {
		FloatVectorFieldTimestep t = new FloatVectorFieldTimestep(new int[] {0, 0, 0}, new int[] {3, 3, 3}, 3,
				new float[] {1}, new float[] {1}, new float[] {1});
		// u = -z and v = 0.1z give horizontal vorticity (-0.1, -1), whose direction is about -π + 0.1.
		StringBuilder values = new StringBuilder();
		StringBuilder members = new StringBuilder();
		for (int i = 0; i < 27; i++) {
			values.append(i == 0 ? "" : ",").append(-(i % 3)).append(",").append(0.1f * (i % 3)).append(",0");
			members.append(i == 0 ? "1" : ",1");
		}
		t.setMembersAndValuesFromString(values + ";" + members);
		t.calculateHorizontalVorticity();
		assertTrue(t.isAverageHorizontalVorticityAngleCloseTo(CompassPoints.W, 1));
	}
}
