/*
 * Runs LearnSRPT in-process on the example data with standard output captured, then checks the
 * printed text for the training size, the tree root, an accuracy and the default distribution.
 */
package srpt;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LearnSRPTTest {

	@Test
	public void growsPrintsAndScoresATree() {
		String d = "src/test/resources/srrf/";
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			LearnSRPT.main(new String[] {"--schema", d + "schema.xml", "--trainingData", d + "train", "--testData", d + "test"});
		} finally {
			// Restored in finally so later tests print normally even if the program throws.
			System.setOut(out);
		}
		String printed = bytes.toString();
		assertTrue(printed.contains("trainingData size is 36"));
		assertTrue(printed.contains("root: "));
		assertTrue(printed.matches("(?s).*Accuracy of the tree is (0|1)\\.\\d+.*"));
		assertTrue(printed.contains("Empty tree/Default class counts:\nProbability distribution: neg = 0.50 pos = 0.50"));
	}
}
