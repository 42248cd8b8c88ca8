/*
 * Trains a two-network ensemble for rain once and saves it in a temporary folder under two
 * file-name prefixes. The tests then check that EdgeCounter writes one row per ordered attribute
 * pair of each network, with each row holding two names and a 0/1 flag. One test passes a folder
 * to writeEdges; the other runs main on its fixed input folder and output file. Both tests share
 * the saved file.
 */
package sebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EdgeCounterTest {
	/**
	 * A class rule exists before the BeforeClass method runs and lasts until both tests finish, so
	 * the ensemble is trained only once.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File saved;

	@BeforeClass
	public static void saveAnEnsemble() throws Exception {
		// two networks of three attributes each, named as the counter expects
		ModelTrainer.main(new String[] {"-1", "-m", "2", "-n", "3", "-c", "rain", "--trainingData", ModelTrainerTest.DATA + "train",
				"--testingData", ModelTrainerTest.DATA + "test", "--outputPrefix", tmp.getRoot() + "/10_200_2000_"});
		saved = new File(tmp.getRoot(), "10_200_2000_SEBN_0.dat");
		// The copy gives the folder a second ensemble file under another prefix; the folder test
		// still expects only 12 rows.
		Files.copy(saved.toPath(), new File(tmp.getRoot(), "5_100_1000_SEBN_0.dat").toPath());
	}

	static void checkRows(List<String> rows) {
		// 3 * 2 ordered pairs for each of the 2 networks
		assertEquals(12, rows.size());
		// Each row must be two lowercase names, which may contain underscores, followed by a 0 or
		// 1.
		for (String row : rows)
			assertTrue(row, row.matches("[a-z_]+,[a-z_]+,[01]"));
	}

	@Test
	public void writesEdgesOfTheTaggedEnsemblesInAFolder() throws Exception {
		File out = new File(tmp.getRoot(), "edges.csv");
		EdgeCounter.writeEdges(tmp.getRoot().getPath(), out.getPath());
		checkRows(Files.readAllLines(out.toPath()));
	}

	@Test
	public void mainReadsAndWritesItsFixedPaths() throws Exception {
		File in = new File("/idea/sebn/ssef_regression/NoLSR");
		File out = new File("/home/analyst/ssef/thesis_edges.csv");
		in.mkdirs();
		out.getParentFile().mkdirs();
		// a machine that already has these folders gets its own output back afterwards
		byte[] before = out.exists() ? Files.readAllBytes(out.toPath()) : null;
		File copy = new File(in, "test_10_200_2000_SEBN_0.dat");
		Files.copy(saved.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		List<String> written;
		try {
			EdgeCounter.main(new String[0]);
			written = Files.readAllLines(out.toPath());
		} finally {
			copy.delete();
			if (before != null)
				Files.write(out.toPath(), before);
			else
				out.delete();
		}
		File alone = new File(tmp.getRoot(), "alone.csv");
		// writeEdges on the single saved file gives the rows that main must have produced for the
		// copy. containsAll lets main's output also hold rows from other ensembles already in its
		// folder.
		EdgeCounter.writeEdges(saved.getPath(), alone.getPath());
		List<String> rows = Files.readAllLines(alone.toPath());
		checkRows(rows);
		assertTrue(written.containsAll(rows));
	}
}
