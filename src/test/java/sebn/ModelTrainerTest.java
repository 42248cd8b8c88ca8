/*
 * Runs ModelTrainer.main end to end on the train and test folders under DATA. It reads back the
 * RMSE text files and serialized models written under a temporary prefix. In these runs, -0 to -3
 * give the EMSEBN, SEBN, ESEBN and GMM outputs, and each test checks run counts, error bounds,
 * column exclusion or training split from those files and from printed output.
 */
package sebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sebn.structure.MixtureModel;
import utilities.GeneralUtilities;

public class ModelTrainerTest {
	/**
	 * This path is relative, so the tests must run from the project root; the other trainer tests
	 * reuse it.
	 */
	static final String DATA = "src/test/resources/sebn/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void seed() {
		// Each test reseeds the shared generator, so results do not depend on the order the tests
		// run in.
		GeneralUtilities.rand = new Random(3);
	}

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	/**
	 * Models are saved with Java serialization, so the first object read back from a .dat file is
	 * the model.
	 */
	static Object load(File f) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
		Object o = in.readObject();
		in.close();
		return o;
	}

	@Test
	public void trainsAndScoresEveryModelOnTheTestingFolder() throws Exception {
		String out = tmp.getRoot() + "/";
		ModelTrainer.main(new String[] {"-0", "-1", "-2", "-3", "-a", "-m", "3", "--numEnsembles", "2", "-c", "rain",
				"--trainingData", DATA + "train", "--testingData", DATA + "test", "--outputPrefix", out});
		// One run writes one RMSE line to NAME.txt and the model to NAME_0.dat for each chosen
		// model.
		for (String name : new String[] {"EMSEBN", "SEBN", "ESEBN", "GMM"}) {
			List<String> rmse = lines(new File(out + name + ".txt"));
			assertEquals(name, 1, rmse.size());
			double value = Double.parseDouble(rmse.get(0));
			assertTrue(name + " " + value, value >= 0 && value < 1.5);
			assertTrue(name, load(new File(out + name + "_0.dat")) instanceof Predictor);
		}
		// the test rain has a standard deviation of 0.64
		assertTrue(Double.parseDouble(lines(new File(out + "EMSEBN.txt")).get(0)) < 0.5);
	}

	@Test
	public void splitsTheTrainingFolderOnEveryRun() throws Exception {
		String out = tmp.getRoot() + "/p_";
		// With --runs 2, each RMSE file gets two lines and a _1 model appears. The loop below
		// requires that no node in run 1's networks is named wind, the column given to -x.
		ModelTrainer.main(new String[] {"-1", "-3", "-e:0.3", "-m", "3", "-t", "0.3", "--runs", "2", "-x", "wind",
				"-r", "0.5", "-s", "0.5", "-c", "rain", "--trainingData", DATA + "train", "--outputPrefix", out});
		for (String name : new String[] {"SEBN", "GMM"}) {
			assertEquals(name, 2, lines(new File(out + name + ".txt")).size());
			assertTrue(new File(out + name + "_1.dat").exists());
		}
		EnsembledNetwork sebn = (EnsembledNetwork) load(new File(out + "SEBN_1.dat"));
		for (int i = 0; i < sebn.getNumberOfModels(); i++)
			for (BayesianNode node : sebn.getNetwork(i).getGraph().vertexSet())
				assertFalse(node.getAttributeName().equals("wind"));
	}

	@Test
	public void esebnAndGmmTrainOnTheSplitTrainingRowsOnly() throws Exception {
		String out = tmp.getRoot() + "/";
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to read the bag size printed during training, and it is
		// restored in finally.
		System.setOut(new PrintStream(printed));
		try {
			// 120 rows at -t 0.95 leave 6 training rows; GMM then fits 10% of them, one row
			ModelTrainer.main(new String[] {"-2", "-3", "-t", "0.95", "-m", "2", "--numEnsembles", "1", "-c", "rain",
					"--trainingData", DATA + "train", "--outputPrefix", out});
		} finally {
			System.setOut(console);
		}
		// A bag of 6 rather than 120 shows that ESEBN bagged only the training split, not the
		// whole folder.
		assertTrue(printed.toString().contains("Bag size is 6("));
		assertFalse(printed.toString().contains("Bag size is 120("));
		MixtureModel gmm = (MixtureModel) load(new File(out + "GMM_0.dat"));
		// The class is taken as the last row of the means. Fitted on one row, the first two
		// components agree on its rain mean.
		int rain = gmm.getModel(0).getMeans().getRowDimension() - 1;
		assertEquals(gmm.getModel(0).getMeans().get(rain, 0), gmm.getModel(1).getMeans().get(rain, 0), 1e-9);
	}
}
