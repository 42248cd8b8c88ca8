/*
 * Tests BayesDatabase bagging, undersampling, merging, lagging and subsetting on small hand-built
 * matrices. Each value shows which record it came from, so every check reads entries back and
 * compares them with their source row.
 */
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
		// The bag's 20 rows, asserted next, are the 4 source rows times the argument 5.
		BayesDatabase bag = data.getBaggedDatabase(5).in;
		assertEquals(20, bag.getNumberOfSamples());
		for (int i = 0; i < 20; i++) {
			double a = bag.getMatrix().get(i, 0);
			assertTrue("row " + i + " is " + a, a == 1 || a == 2 || a == 3 || a == 4);
			// Column b is ten times column a in every source row, so this check catches a drawn
			// row whose two columns came from different records.
			assertEquals(10 * a, bag.getMatrix().get(i, 1), 0);
		}
	}

	@Test
	public void undersampleMergeAndLagKeepTheColumnsASubsetHides() {
		// rows (1,10,100), (2,20,200), (3,30,300); the subset hides b
		BayesDatabase subset = new BayesDatabase(new Matrix(new double[][] {{1, 10, 100}, {2, 20, 200}, {3, 30, 300}}),
				new ArrayList<String>(Arrays.asList("a", "b", "c"))).getSubsetDatabaseStrings(new ArrayList<String>(Arrays.asList("a", "c")));

		// every row has a above 0, so none is a candidate and all are kept
		BayesDatabase undersampled = subset.undersample("a", 0.5, 0, true);
		assertEquals(Arrays.asList("a", "c"), undersampled.getAttributes());
		assertEquals(300, undersampled.getMatrix().get(2, 1), 0);

		// The two copies of the 3-row subset are stacked, so row 3 is the first row of the second
		// copy, and its c is 100.
		BayesDatabase merged = new BayesDatabase(subset, subset);
		assertEquals(2, merged.getNumberOfAttributes());
		assertEquals(6, merged.getNumberOfSamples());
		assertEquals(100, merged.getMatrix().get(3, 1), 0);

		// With a lag of 1, each row pairs consecutive records: the columns prefixed with the
		// separator hold the earlier record and the plain columns hold the later one.
		BayesDatabase lagged = subset.getDynamicDatabase(1, '/');
		assertEquals(Arrays.asList("/a", "/c", "a", "c"), lagged.getAttributes());
		// row 0 pairs record 0 with record 1
		assertEquals(200, lagged.getMatrix().get(0, lagged.getAttributeIndex("c")), 0);
		assertEquals(100, lagged.getMatrix().get(0, lagged.getAttributeIndex("/c")), 0);

		// 150 draws from 3 rows leave none out of bag
		assertEquals(2, subset.getBaggedDatabase(50).out.getNumberOfAttributes());
	}
}
