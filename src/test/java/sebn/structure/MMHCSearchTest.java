package sebn.structure;

import static org.junit.Assert.assertEquals;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.junit.Test;

import sebn.BayesDatabase;
import sebn.statistics.GaussianTools;

public class MMHCSearchTest {

	@Test
	public void mmpcDropsAVariableThatTheOthersExplain() {
		// t = y + z + noise and x = y + z + noise: x is picked first but tells nothing once y and z are known
		Random rand = new Random(0);
		Matrix values = new Matrix(500, 4);
		for (int i = 0; i < 500; i++) {
			double y = rand.nextGaussian(), z = rand.nextGaussian();
			values.set(i, 0, y + z + rand.nextGaussian() * 0.5);
			values.set(i, 1, y + z + rand.nextGaussian() * 0.5);
			values.set(i, 2, y);
			values.set(i, 3, z);
		}
		BayesDatabase data = new BayesDatabase(values, new ArrayList<String>(Arrays.asList("t", "x", "y", "z")));
		GaussianTools tools = new GaussianTools();
		tools.setDatabase(data);

		assertEquals(new HashSet<String>(Arrays.asList("y", "z")), MMHCSearch.MMPC("t", data, tools, 0.05));
	}
}
