/*
 * Drives SSEFTrainer.main with a testing CSV file instead of a folder and checks the RMSE and
 * model files of the EM, logistic, GMM and SEBN models. It also builds LogisticRegressionEnsemble
 * directly to check that weight fitting converges on real data and that a singular fit throws. In
 * these runs, -0, -2 and -3 give the EMSEBN, Logistic and GMM outputs.
 */
package sebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Random;

import Jama.Matrix;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sebn.statistics.GaussianTools;
import sebn.structure.UniformPrior;
import utilities.GeneralUtilities;

public class SSEFTrainerTest {
	static final String DATA = ModelTrainerTest.DATA;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void seed() {
		// Reseeding before each test keeps bagging and EM repeatable, whatever order the tests run
		// in.
		GeneralUtilities.rand = new Random(3);
	}

	@Test
	public void trainsAndScoresEmLogisticAndGmm() throws Exception {
		String out = tmp.getRoot() + "/";
		SSEFTrainer.main(new String[] {"-0", "-2", "-3", "-m", "2", "-n", "3", "-c", "rain",
				"--trainingData", DATA + "train", "--testingData", DATA + "test.csv", "--outputPrefix", out});
		// Each chosen model writes exactly one RMSE line; only its sign is checked here.
		for (String name : new String[] {"EMSEBN", "Logistic", "GMM"}) {
			List<String> rmse = ModelTrainerTest.lines(new File(out + name + ".txt"));
			assertEquals(name, 1, rmse.size());
			assertTrue(name, Double.parseDouble(rmse.get(0)) >= 0);
		}
		assertTrue(ModelTrainerTest.load(new File(out + "Logistic_0.dat")) instanceof LogisticRegressionEnsemble);
	}

	@Test
	public void sebnWritesOneResidualPerTestingRowWithFasAndMmhc() throws Exception {
		String out = tmp.getRoot() + "/";
		// Both searches write to the same prefix, so each pass reads files that its own run has
		// just written. One line in SEBN.txt after the second pass shows that each main call
		// rewrites the file rather than appending to it.
		for (String search : new String[] {"-4", "-5"}) {
			SSEFTrainer.main(new String[] {"-1", search, "-6", "-m", "3", "-s", "50", "-c", "rain",
					"--trainingData", DATA + "train", "--testingData", DATA + "test.csv", "--outputPrefix", out});
			List<String> values = ModelTrainerTest.lines(new File(out + "fullgrid.txt"));
			// 40 values means one residual for each row of test.csv, and the bound of 10 only
			// rules out values that are far off.
			assertEquals(search, 40, values.size());
			for (String value : values)
				assertTrue(search + " " + value, Math.abs(Double.parseDouble(value)) < 10);
			assertEquals(search, 1, ModelTrainerTest.lines(new File(out + "SEBN.txt")).size());
			assertTrue(search, ModelTrainerTest.load(new File(out + "SEBN_0.dat")) instanceof EnsembledNetwork);
		}
	}

	@Test
	public void splitsEveryTrainingFileAndKeepsItForEachModel() throws Exception {
		String out = tmp.getRoot() + "/";
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured to read the printed bag size, and System.out is put back in finally.
		System.setOut(new PrintStream(printed));
		try {
			// no testing file: -t 0.25 holds back 30 of the 120 rows of both training files
			SSEFTrainer.main(new String[] {"-0", "-2", "-s", "0.5", "-t", "0.25", "-m", "2", "-n", "3", "-c", "rain",
					"--trainingData", DATA + "train", "--outputPrefix", out});
		} finally {
			System.setOut(console);
		}
		// EM fits half of the 90 rows, and the logistic ensemble still bags all of them
		assertTrue(printed.toString().contains("Bag size is 90("));
		// Without a testing file, each model still writes one RMSE line, scored on the held-back
		// rows.
		for (String name : new String[] {"EMSEBN", "Logistic"})
			assertEquals(name, 1, ModelTrainerTest.lines(new File(out + name + ".txt")).size());
	}

	@Test
	public void logisticRegressionFitsOnTheNetworksPredictions() throws Exception {
		BayesDatabase data = BayesDatabase.fromDirectory(DATA + "train", '/', ',', null);
		LogisticRegressionEnsemble logistic = new LogisticRegressionEnsemble(data, new UniformPrior(), new GaussianTools(), 2, 3, "rain");
		// false when the iteration limit is reached
		assertTrue(logistic.computeWeights(data, "rain", 0.1, 25));
	}

	/** With a class that is always zero every network predicts a constant, so the Newton step is singular. */
	@Test(expected = RuntimeException.class)
	public void aFailedRegressionReachesTheCaller() throws Exception {
		BayesDatabase data = BayesDatabase.fromDirectory(DATA + "train", '/', ',', null);
		// Setting rain to 0 in every row makes all network predictions constant.
		Matrix dry = data.getMatrix();
		for (int i = 0; i < data.getNumberOfSamples(); i++)
			dry.set(i, data.getAttributeIndex("rain"), 0);
		// The expected exception must come from this constructor, so the weights are fitted during
		// construction.
		new LogisticRegressionEnsemble(new BayesDatabase(dry, data.getAttributes()), new UniformPrior(), new GaussianTools(), 2, 3, "rain");
	}
}
