package srpt.distinction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import stdata.Data;

import utilities.XMLFileFilter;

public class ArrayDistinctionTest {

	/** The str-array "tags" of a storm is never used by the array statistics or shapelet distinctions. */
	@Test
	public void nonFloatArrayIsNotUsed() throws Exception {
		String d = "src/test/resources/srrf/train/";
		Data data = new Data("src/test/resources/srrf/schema.xml");
		for (String file : new java.io.File(d).list(new XMLFileFilter())) {
			data.loadGraphsFromXML(d + file);
		}
		int statistics = 0, shapelets = 0;
		for (int seed = 0; seed < 5000 && (statistics == 0 || shapelets == 0); seed++) {
			Distinction stat = new ArrayStatisticsDistinction(data.getSchema(), new Random(seed), data);
			Distinction shape = new ArrayShapeletDistinction(data.getSchema(), new Random(seed), data);
			if ("tags".equals(stat.getAttributeName())) {
				assertFalse(stat.isValid());
				statistics++;
			}
			if ("tags".equals(shape.getAttributeName())) {
				assertFalse(shape.isValid());
				shapelets++;
			}
		}
		assertTrue(statistics > 0 && shapelets > 0);
	}

	/** A shapelet built from the example data matches within the smallest distance found in a graph of its label. */
	@Test
	public void shapeletDistanceIsMeasured() throws Exception {
		String d = "src/test/resources/srrf/train/";
		Data data = new Data("src/test/resources/srrf/schema.xml");
		for (String file : new java.io.File(d).list(new XMLFileFilter())) {
			data.loadGraphsFromXML(d + file);
		}
		boolean measured = false;
		for (int seed = 0; seed < 200 && !measured; seed++) {
			ArrayShapeletDistinction shape = new ArrayShapeletDistinction(data.getSchema(), new Random(seed), data);
			measured = shape.isValid() && shape.maxDistance > 0;
		}
		assertTrue(measured);
	}
}
