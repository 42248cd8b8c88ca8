package stdata.attribute;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stdata.Data;
import stdata.STGraph;
import stdata.schema.SchemaGraph;

public class FieldTimestepTest {

	/** Two 3D clouds whose centroids lie 4 apart in x and 3 apart in z are 5 apart. */
	@Test
	public void distanceOf3DFieldsUsesZ() throws Exception {
		Data data = new Data();
		data.setSchema(new SchemaGraph("src/test/resources/stdata/schema.xml"));
		data.loadGraphsFromXML("src/test/resources/stdata/graphs.xml");
		STGraph graph = (STGraph) data.getGraphByID("g1");
		FieldTimestep c1 = ((FieldAttribute) graph.getObjectByID("c1").getAttributeByName("water").getValue()).getTimestep(0);
		FieldTimestep c2 = ((FieldAttribute) graph.getObjectByID("c2").getAttributeByName("water").getValue()).getTimestep(0);
		assertEquals(5.0f, c1.getDistance(c2), 1e-5f);
	}
}
