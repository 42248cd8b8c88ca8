package sebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import sebn.statistics.GaussianTools;
import sebn.structure.UniformPrior;

public class SpatialEnsembleTest {

	private static ArrayList<String> names(String... names) {
		return new ArrayList<String>(Arrays.asList(names));
	}

	/**
	 * field.csv holds x, y, the target rain, elev (which follows x and y) and temp. The map point
	 * in point.csv carries an extra station column first, so its columns differ from the cut
	 * record the networks see.
	 */
	@Test
	public void likelihoodOfTheMapPointFromAPointRecordWithExtraColumns() throws Exception {
		BayesDatabase field = BayesDatabase.fromCSV("src/test/resources/sebn/spatial/field.csv", ',', null);
		BayesDatabase point = BayesDatabase.fromCSV("src/test/resources/sebn/spatial/point.csv", ',', null);
		EnsembledNetwork ensemble = new EnsembledNetwork(field, new UniformPrior(), new GaussianTools(), 3, 5, "rain", 1, "FAS");
		ArrayList<String> kept = names("x", "y", "rain", "elev");

		SpatialEnsemble spatial = new SpatialEnsemble(point, ensemble, kept, 0, 1, 2);
		SpatialEnsemble sameColumns = new SpatialEnsemble(point.getSubsetDatabaseStrings(names("x", "y", "rain", "elev", "temp")), ensemble, kept, 0, 1, 2);
		BayesDatabase xy = point.getSubsetDatabaseStrings(names("x", "y"));

		double likelihood = spatial.getLikelihoodOfPoint(xy, 3, 5.5);
		assertTrue("" + likelihood, likelihood > 0 && !Double.isInfinite(likelihood));
		assertEquals(sameColumns.getLikelihoodOfPoint(xy, 3, 5.5), likelihood, 1e-12);
		assertFalse(spatial.getLikelihoodOfPoint(xy, 50, 60) > 0);
	}
}
