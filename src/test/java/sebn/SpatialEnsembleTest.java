package sebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import Jama.Matrix;
import sebn.distributions.SpatialModel;

import sebn.statistics.GaussianTools;
import sebn.structure.UniformPrior;

public class SpatialEnsembleTest {

	private static ArrayList<String> names(String... names) {
		return new ArrayList<String>(Arrays.asList(names));
	}

	/** The columns of data in the given order, with the first one scaled by scale. */
	private static BayesDatabase columns(BayesDatabase data, double scale, String... names) {
		Matrix matrix = data.getMatrix().getMatrix(0, data.getNumberOfSamples() - 1, data.getAttributeIndicesString(names(names)));
		matrix.setMatrix(0, matrix.getRowDimension() - 1, 0, 0, matrix.getMatrix(0, matrix.getRowDimension() - 1, 0, 0).times(scale));
		return new BayesDatabase(matrix, names(names));
	}

	/** A one-network GMM ensemble is the fitted joint Gaussian, whatever the seed. */
	private static EnsembledNetwork gaussian(BayesDatabase field) {
		return EnsembledNetwork.createGMM(field, new UniformPrior(), new GaussianTools(), 1, 5, "rain", 1e-9, 0.001);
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

	@Test
	public void theRangesOfASplitAddUpToTheWholeRange() throws Exception {
		BayesDatabase field = BayesDatabase.fromCSV("src/test/resources/sebn/spatial/field.csv", ',', null);
		BayesDatabase point = BayesDatabase.fromCSV("src/test/resources/sebn/spatial/point.csv", ',', null);
		EnsembledNetwork ensemble = new EnsembledNetwork(field, new UniformPrior(), new GaussianTools(), 3, 5, "rain", 1, "FAS");
		SpatialEnsemble spatial = new SpatialEnsemble(point, ensemble, names("x", "y", "rain", "elev"), 0, 1, 2);
		BayesDatabase xy = point.getSubsetDatabaseStrings(names("x", "y"));

		double whole = spatial.getLikelihoodOfPoint(xy, -1e9, 1e9);
		for (double split = 3; split <= 5; split += 0.5)
			assertEquals("" + split, whole, spatial.getLikelihoodOfPoint(xy, -1e9, split) + spatial.getLikelihoodOfPoint(xy, split, 1e9), 1e-12);
		assertEquals(0, spatial.getLikelihoodOfPoint(xy, 50, 60), 0);
	}

	/**
	 * Away from the map point the value moves along its slope on x and y, so giving x in other
	 * units keeps the same models in range and only rescales the density of x.
	 */
	@Test
	public void aPointAwayFromTheMapPointShiftsTheValueAlongItsSlope() throws Exception {
		BayesDatabase field = BayesDatabase.fromCSV("src/test/resources/sebn/spatial/field.csv", ',', null);
		BayesDatabase point = BayesDatabase.fromCSV("src/test/resources/sebn/spatial/point.csv", ',', null);
		String[] order = {"x", "y", "rain", "elev", "temp"};
		ArrayList<String> kept = names("x", "y", "rain", "elev");
		BayesDatabase away = new BayesDatabase(new Matrix(new double[][] {{6, 4}}), names("x", "y"));

		double likelihood = new SpatialEnsemble(point, gaussian(field), kept, 0, 1, 2).getLikelihoodOfPoint(away, 3, 6);
		double inTenths = new SpatialEnsemble(columns(point, 10, order), gaussian(columns(field, 10, order)), kept, 0, 1, 2)
				.getLikelihoodOfPoint(columns(away, 10, "x", "y"), 3, 6);
		assertTrue("" + likelihood, likelihood > 0);
		assertEquals(likelihood, 10 * inTenths, 1e-4 * likelihood);
	}

	/** The PDFs hold the value given x and y wherever the columns of x and y lie. */
	@Test
	public void conditionedPDFsConditionOnXAndYWhateverTheColumnOrder() throws Exception {
		BayesDatabase field = BayesDatabase.fromCSV("src/test/resources/sebn/spatial/field.csv", ',', null);
		BayesDatabase point = BayesDatabase.fromCSV("src/test/resources/sebn/spatial/point.csv", ',', null);
		String[] rainFirst = {"rain", "x", "y", "elev", "temp"};
		ArrayList<String> kept = names("x", "y", "rain", "elev");

		SpatialModel xFirst = gaussian(field).getConditionedPDFs(point, kept).get(0);
		SpatialModel rainBefore = gaussian(columns(field, 1, rainFirst)).getConditionedPDFs(columns(point, 1, rainFirst), kept).get(0);
		assertEquals(xFirst.univariate.getMeans().get(0, 0), rainBefore.univariate.getMeans().get(0, 0), 1e-4);
	}
}
