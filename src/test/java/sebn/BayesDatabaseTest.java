package sebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class BayesDatabaseTest {

	@Test
	public void baggedDatabaseHoldsEveryDrawnRow() {
		// rows (1,10), (2,20), (3,30), (4,40)
		BayesDatabase data = new BayesDatabase(new Matrix(new double[][] {{1, 10}, {2, 20}, {3, 30}, {4, 40}}),
				new ArrayList<String>(Arrays.asList("a", "b")));
		BayesDatabase bag = data.getBaggedDatabase(5).in;
		assertEquals(20, bag.getNumberOfSamples());
		for (int i = 0; i < 20; i++) {
			double a = bag.getMatrix().get(i, 0);
			assertTrue("row " + i + " is " + a, a == 1 || a == 2 || a == 3 || a == 4);
			assertEquals(10 * a, bag.getMatrix().get(i, 1), 0);
		}
	}
}
