/*
 * Class setup copies the example resources into a class-wide temporary folder and runs LearnSRRF
 * twice there: once with a test folder and prefix "a", once with a test split and prefix "b".
 * Their outputs stay in static strings for the tests. Several tests then read files those runs
 * left behind: the saved forest, the variable-importance scores and the .obj data copies. The run
 * helper starts each program in a fresh JVM, waits for it and checks its exit status, while two
 * tests work in-process on the original resources or on GeneralUtilities alone.
 */
package srrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stdata.Data;

import utilities.GeneralUtilities;
import utilities.XMLFileFilter;

/**
 * Runs the srrf programs as their README commands do, each in its own JVM, on a copy of the
 * example data: LearnSRRF writes the schema back and saves .obj copies beside the XML files.
 */
public class SRRFProgramsTest {

	/**
	 * A class rule, so one folder spans the setup and every test and is removed after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once by the setup; run reads schema, so it must be assigned before the first run.
	 */
	static String d, schema, forest, runWithTestData, runSplitThreaded;

	@BeforeClass
	public static void learnTwoForests() throws Exception {
		final Path from = Paths.get("src/test/resources/srrf");
		final Path to = tmp.newFolder("srrf").toPath();
		// Files.walk gives a stream, and the method reference turns it into an Iterable for the
		// loop. Directories are skipped, and each file's parent folders are created first to keep
		// the relative layout.
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			if (!Files.isDirectory(p)) {
				Files.createDirectories(to.resolve(from.relativize(p)).getParent());
				Files.copy(p, to.resolve(from.relativize(p)));
			}
		}
		d = to + "/";
		schema = d + "schema.xml";
		// The forest the first run saves under prefix "a"; later tests load it.
		forest = d + "a_samples_100_trees2_run_1_forest.obj.gz";
		runWithTestData = run(0, "LearnSRRF", "--trainingData", d + "train", "--testData", d + "test", "--loadModel", "false",
				"-t", "2", "--print", "true", "--saveModel", "true", "--variableImportance", "true", "--outputPrefix", d + "a");
		// Must follow the first run: with loadFromDisk it reads the .obj copies that run saved,
		// which the threaded test checks for.
		runSplitThreaded = run(0, "LearnSRRF", "--trainingData", d + "train", "--testDataSplit", "0.3", "--loadModel", "false",
				"-t", "2", "-h", "2", "--loadFromDisk", "true", "--variableImportance", "true", "--outputPrefix", d + "b");
	}

	/** Runs a program of this package with the schema copy and checks its exit status. */
	static String run(int exit, String program, String... args) throws Exception {
		// Uses the test JVM's own java binary and classpath so the program classes are found; the
		// schema copy always comes before the caller's arguments.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "srrf." + program, "--schema", schema));
		command.addAll(Arrays.asList(args));
		File log = tmp.newFile();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// Kills a program still running after 60 seconds and fails the test instead of hanging.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail(program + " did not end");
		}
		String out = new String(Files.readAllBytes(log.toPath()));
		// On a wrong status the message shows the last 3000 characters of output, or all of it
		// when shorter.
		assertEquals(out.substring(Math.max(0, out.length() - 3000)), exit, process.exitValue());
		return out;
	}

	@Test
	public void learnsPrintsSavesAndScoresAForest() {
		assertTrue(runWithTestData.contains("Forest is"));
		assertTrue(runWithTestData.contains("Printing final scores"));
		assertTrue(runWithTestData.matches("(?s).*AUC of the forest on test data is [01]\\.\\d+.*"));
		for (String end : new String[] {"_tss.txt", "_hss.txt", "_acc.txt", "_auc.txt", ".csv", "_forest.obj.gz", "_viscores.obj"}) {
			assertTrue(end, new File(d + "a_samples_100_trees2_run_1" + end).length() > 0);
		}
		// The first run saves this .obj copy beside the training XML file.
		assertTrue(new File(d + "train/p1.obj").exists());
	}

	@Test
	public void splitsTheDataAndRunsThreadedOnTheSavedCopies() {
		assertTrue(runSplitThreaded.contains("Thread 1 Loading data from object file"));
		// Seeing no XML loading proves the second run took the saved copies.
		assertFalse(runSplitThreaded.contains("Loading data from xml file"));
		assertTrue(runSplitThreaded.contains("Starting VI threads"));
		assertTrue(new File(d + "b_samples_100_trees2_run_1_viscores.obj").length() > 0);
	}

	/** The data is parsed again with the schema the first runs wrote back; the loaded forest also scores variables. */
	@Test
	public void loadsTheSavedForest() throws Exception {
		// Loading the first run's forest under prefix "c" must give no load error and a nonempty
		// results file.
		String out = run(0, "LearnSRRF", "--trainingData", d + "train", "--testData", d + "test", "--loadModel", "true",
				"--modelName", forest, "--outputPrefix", d + "c");
		assertFalse(out.contains("Error loading forest"));
		assertTrue(new File(d + "c_samples_100_trees1_run_1.csv").length() > 0);
		out = run(0, "LearnSRRF", "--trainingData", d + "train", "--testData", d + "test", "--loadModel", "true",
				"--modelName", forest, "--variableImportance", "true", "--outputPrefix", d + "f");
		assertTrue(out.contains("Printing final scores"));
		assertTrue(new File(d + "f_samples_100_trees1_run_1_viscores.obj").length() > 0);
	}

	/** A graph file whose name holds "xml" before its extension is paired with its own copy. */
	@Test
	public void graphFilesNamedWithXmlLoad() throws Exception {
		File dir = tmp.newFolder("named");
		Files.copy(Paths.get(d + "test/p1.xml"), dir.toPath().resolve("xml1.xml"));
		Files.copy(Paths.get(d + "test/r1.xml"), dir.toPath().resolve("r1.xml"));
		run(0, "LearnSRRF", "--trainingData", d + "train", "--testData", dir.getPath(), "--loadModel", "true",
				"--modelName", forest, "--outputPrefix", d + "g");
		// The expected copy is xml1.obj: only the extension changes, not the "xml" within the
		// name.
		assertTrue(new File(dir, "xml1.obj").exists());
	}

	@Test
	public void loadModelErrorsEndTheRunWithTheirMessages() throws Exception {
		// No --modelName is given, so the run must stop with status 255 and end with this message.
		String out = run(255, "LearnSRRF", "--trainingData", d + "train", "--testData", d + "test", "--loadModel", "true");
		assertTrue(out.endsWith("Error: to load in a model, you need to specify a model name\n"));
		out = run(255, "LearnSRRF", "--trainingData", d + "train", "--testData", d + "test", "--loadModel", "true",
				"--modelName", d + "missing_forest.obj.gz");
		assertTrue(out.contains("Error loading forest from file " + d + "missing_forest.obj.gz. Exiting."));
	}

	@Test
	public void anUnknownDistinctionSetEndsTheRun() throws Exception {
		String out = run(255, "LearnSRRF", "--trainingData", d + "train", "--testData", d + "test", "--loadModel", "false",
				"--allowedDistinctions", "unknown", "--outputPrefix", d + "e");
		assertTrue(out.contains("Distinction subset unknown is not yet implemented!"));
	}

	@Test
	public void aucCurveRunsFromTheOriginWhenPredictionsReachOne() {
		// Two positives and three negatives make 6 pairs. Both positives score 1.0, so each tie
		// with one negative counts half a pair (1 in total) and both beat the other two negatives
		// (4), giving 5/6.
		assertEquals(5 / 6.0, GeneralUtilities.getAUC(new ArrayList<Double>(Arrays.asList(1.0, 1.0, 1.0, 0.0, 0.0)),
				new ArrayList<Boolean>(Arrays.asList(true, true, false, false, false))), 1e-9);
	}

	@Test
	public void everyDistinctionSetGrowsATree() throws Exception {
		Data data = new Data("src/test/resources/srrf/schema.xml");
		for (String file : new File("src/test/resources/srrf/train").list(new XMLFileFilter())) {
			data.loadGraphsFromXML("src/test/resources/srrf/train/" + file);
		}
		// Grows on the original training data in-process, once per named distinction subset, and
		// only requires a number for the training accuracy.
		for (String set : new String[] {"all", "nontemporal", "base", "nonvector", "nonfield", "test"}) {
			SRRF srrf = new SRRF(2);
			srrf.setNumSamples(100);
			srrf.setAllowedDistinctions(set);
			srrf.setMaxDepth(2);
			srrf.setpValue(0.05);
			srrf.growSingleThreaded(data);
			assertFalse(set, Double.isNaN(srrf.getAccuracy(data)));
		}
	}

	@Test
	public void calculateStatisticsAveragesBothRuns() throws Exception {
		// The output prefix is the copy folder, where the runs wrote their score files.
		String out = run(0, "CalculateStatistics", "--outputPrefix", tmp.getRoot() + "/srrf");
		assertTrue(out.contains("b_samples_100_trees2_run_1_viscores.obj"));
		assertTrue(out.contains("Object type storm size has score"));
	}

	@Test
	public void calculateVIStatisticsWritesMeansAndDeviations() throws Exception {
		run(0, "CalculateVIStatistics", "--dataPath", tmp.getRoot() + "/srrf", "--outputName", d + "vi");
		List<String> lines = Files.readAllLines(Paths.get(d + "vi.csv"));
		assertEquals("Object/Relation, Item type, Attribute Name, Average Score, Standard Deviation", lines.get(0));
		// A data row holds the kind, item type and attribute name, then mean and deviation as
		// plain or E-notation numbers.
		assertTrue(lines.get(1).matches("(Object|Relation), \\w+,\\w+, [-.\\dE]+, [.\\dE-]+"));
	}

	@Test
	public void calculateForestStatisticsCountsSplits() throws Exception {
		String out = run(0, "CalculateForestStatistics", "--forestFile", forest, "--outputName", d + "forest");
		assertTrue(out.contains("Count has "));
		List<String> lines = Files.readAllLines(Paths.get(d + "forest.csv"));
		assertTrue(lines.get(0).startsWith("Exists, TemporalExists, "));
		// The second line holds exactly 20 counts, each followed by a comma and a space.
		assertTrue(lines.get(1).matches("(\\d+, ){20}"));
	}
}
