package sebn;

import org.junit.Test;

import Jama.Matrix;
import sebn.statistics.GaussianTools;
import sebn.structure.UniformPrior;

public class LogisticRegressionEnsembleTest {

	/** With a class that is always zero every network predicts a constant, so the Newton step is singular. */
	@Test(expected = RuntimeException.class)
	public void aFailedRegressionReachesTheCaller() throws Exception {
		BayesDatabase data = BayesDatabase.fromDirectory("src/test/resources/sebn/train", '/', ',', null);
		Matrix dry = data.getMatrix();
		for (int i = 0; i < data.getNumberOfSamples(); i++)
			dry.set(i, data.getAttributeIndex("rain"), 0);
		new LogisticRegressionEnsemble(new BayesDatabase(dry, data.getAttributes()), new UniformPrior(), new GaussianTools(), 2, 3, "rain");
	}
}
