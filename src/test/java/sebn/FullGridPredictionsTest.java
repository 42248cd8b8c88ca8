/*
 * Trains an EM ensemble for rain with ModelTrainer and passes the saved model to
 * FullGridPredictions, which writes predictions for a grid CSV to a text file. The test checks one
 * prediction per grid row and a root mean squared error below 0.5.
 */
package sebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utilities.GeneralUtilities;

public class FullGridPredictionsTest {
	static final String DATA = ModelTrainerTest.DATA;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void predictsRainForEveryGridRow() throws Exception {
		// Seeding the shared generator makes the training repeatable, so the error bound is stable
		// from run to run.
		GeneralUtilities.rand = new Random(3);
		String out = tmp.getRoot() + "/";
		ModelTrainer.main(new String[] {"-0", "-m", "3", "-c", "rain", "--trainingData", DATA + "train",
				"--testingData", DATA + "test", "--outputPrefix", out});
		// The arguments are the saved model, the output file and the grid CSV, which are the files
		// read back below.
		FullGridPredictions.main(new String[] {out + "EMSEBN_0.dat", out + "grid.txt", DATA + "grid.csv"});

		List<String> predictions = ModelTrainerTest.lines(new java.io.File(out + "grid.txt"));
		BayesDatabase grid = BayesDatabase.fromCSV(DATA + "grid.csv", ',', null);
		assertEquals(grid.getNumberOfSamples(), predictions.size());
		double squaredError = 0;
		for (int i = 0; i < predictions.size(); i++)
			squaredError += Math.pow(Double.parseDouble(predictions.get(i)) - grid.getMatrix().get(i, grid.getAttributeIndex("rain")), 2);
		// the grid's rain has a standard deviation of 0.70
		assertTrue("" + squaredError, Math.sqrt(squaredError / predictions.size()) < 0.5);
	}
}
