package sebn.structure;

import static org.junit.Assert.assertEquals;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import sebn.BayesDatabase;
import utilities.GeneralUtilities;

public class MixtureModelTest {

	@Test
	public void emRunsUntilEveryMeanSettles() {
		GeneralUtilities.rand = new Random(0);
		// the first column never moves, so only b can tell EM that it has not settled yet
		BayesDatabase data = new BayesDatabase(new Matrix(new double[][] {{5, 0}, {5, 10}, {5, 0.5}, {5, 9.5}}),
				new ArrayList<String>(Arrays.asList("a", "b")));

		MixtureModel model = MixtureModel.expectationMaximization(2, 2, data, 1e-6, 1e-9, "b");
		double b0 = model.getModel(0).getMeans().get(1, 0), b1 = model.getModel(1).getMeans().get(1, 0);
		assertEquals(9.5, Math.abs(b0 - b1), 0.01);
	}
}
