package stdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import stdata.attribute.FloatArrayAttribute;
import stdata.schema.SchemaGraph;

public class STGraphTest {

	/** The six overall arrays of a 2D vector field reach the item; with one level they equal the zlevel0 ones. */
	@Test
	public void precomputeAddsOverallVectorFieldArraysToTheItem() throws Exception {
		Data data = new Data();
		data.setSchema(new SchemaGraph("src/test/resources/stdata/schema.xml"));
		data.loadGraphsFromXML("src/test/resources/stdata/graphs.xml");
		STItem storm = ((STGraph) data.getGraphByID("g1")).getObjectByID("s1");
		for (String name : new String[] {"max_divergence", "min_convergence", "max_stretching_deformation",
				"min_stretching_deformation", "max_shearing_deformation", "min_shearing_deformation"}) {
			STAttribute overall = storm.getAttributeByName("wind_dynamic_" + name + "_overall");
			assertNotNull(name, overall);
			float level0 = ((FloatArrayAttribute) storm.getAttributeByName("wind_dynamic_" + name + "_zlevel0").getValue()).getValue(0);
			assertEquals(name, level0, ((FloatArrayAttribute) overall.getValue()).getValue(0), 0.0f);
		}
	}
}
