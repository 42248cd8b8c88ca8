package stdata.attribute;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stdata.Data;
import stdata.STGraph;
import stdata.schema.SchemaGraph;

public class FloatScalarFieldTimestepTest {

	/** A mask read before its values come from a field-data source: statistics are those of the copied values. */
	@Test
	public void statisticsFollowValuesCopiedFromDatasource() throws Exception {
		Data data = new Data();
		data.setSchema(new SchemaGraph("src/test/resources/stdata/schema.xml"));
		data.loadGraphsFromXML("src/test/resources/stdata/graphs.xml");
		FloatScalarFieldTimestep refl = (FloatScalarFieldTimestep) ((FieldAttribute) ((STGraph) data.getGraphByID("g1"))
				.getObjectByID("s1").getAttributeByName("refl").getValue()).getTimestep(0);
		// The plus-shaped mask at corner (1,1) of radar (10x+y) keeps 12, 21, 22, 23 and 32.
		assertEquals(32.0f, ((FloatAttribute) refl.getMaximumValue()).value, 0.0f);
		assertEquals(12.0f, ((FloatAttribute) refl.getMinimumValue()).value, 0.0f);
		assertEquals(22.0f, ((FloatAttribute) refl.getAverage()).value, 1e-5f);
	}
}
