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

	/** Values set again on a timestep that already has statistics: the statistics follow the new values. */
	@Test
	public void statisticsFollowValuesSetAgain() throws Exception {
		FloatScalarFieldTimestep t = new FloatScalarFieldTimestep(new int[] {0, 0}, new int[] {2, 2},
				new float[] {1}, new float[] {1}, null);
		t.setMembersAndValuesFromString("1,2,3,4;1,1,1,1");
		t.setValuesFromString("5,6,7,8");
		assertEquals(8.0f, ((FloatAttribute) t.getMaximumValue()).value, 0.0f);
		assertEquals(5.0f, ((FloatAttribute) t.getMinimumValue()).value, 0.0f);
		assertEquals(6.5f, ((FloatAttribute) t.getAverage()).value, 1e-5f);
	}

	/** A 3D field whose columns are 1 and 2 wide and whose rows are 1 and 3 deep: each cell counts its own spacing. */
	@Test
	public void volumeAndAreaUseEachCellsSpacing() throws Exception {
		FloatScalarFieldTimestep t = new FloatScalarFieldTimestep(new int[] {0, 0, 0}, new int[] {2, 2, 2},
				new float[] {1, 2}, new float[] {1, 3}, new float[] {1});
		t.setMembersAndValuesFromString("1,1,1,1,1,1,1,1;1,1,1,1,1,1,1,1");
		assertEquals(24.0f, ((FloatAttribute) t.getVolume()).value, 1e-5f);
		assertEquals(12.0f, ((FloatAttribute) t.getArea()).value, 1e-5f);
	}
}
