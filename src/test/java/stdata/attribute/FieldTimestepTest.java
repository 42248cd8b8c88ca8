package stdata.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import org.junit.Test;

import stdata.Data;
import stdata.STGraph;
import stdata.schema.SchemaGraph;

public class FieldTimestepTest {

	/** Two 3D clouds whose centroids lie 4 apart in x and 3 apart in z are 5 apart; a 2D field has no z term. */
	@Test
	public void distanceOf3DFieldsUsesZ() throws Exception {
		Data data = new Data();
		data.setSchema(new SchemaGraph("src/test/resources/stdata/schema.xml"));
		data.loadGraphsFromXML("src/test/resources/stdata/graphs.xml");
		STGraph graph = (STGraph) data.getGraphByID("g1");
		FieldTimestep c1 = ((FieldAttribute) graph.getObjectByID("c1").getAttributeByName("water").getValue()).getTimestep(0);
		FieldTimestep c2 = ((FieldAttribute) graph.getObjectByID("c2").getAttributeByName("water").getValue()).getTimestep(0);
		assertEquals(5.0f, c1.getDistance(c2), 1e-5f);
		// The 2D cross centred on (2,2) and the 3D cloud centred on (0.5,0.5) are 1.5 apart in x and y.
		FieldTimestep refl = ((FieldAttribute) graph.getObjectByID("s1").getAttributeByName("refl").getValue()).getTimestep(0);
		assertEquals(Math.sqrt(4.5), c1.getDistance(refl), 1e-5f);
		assertEquals(Math.sqrt(4.5), refl.getDistance(c1), 1e-5f);
	}

	/** A 2x2x2 block with every cell a member, at the given corner. */
	private static FloatScalarFieldTimestep cube(int x, int y, int z) throws Exception {
		FloatScalarFieldTimestep t = new FloatScalarFieldTimestep(new int[] {x, y, z}, new int[] {2, 2, 2},
				new float[] {1}, new float[] {1}, new float[] {1});
		t.setMembersAndValuesFromString("1,1,1,1,1,1,1,1;1,1,1,1,1,1,1,1");
		return t;
	}

	/** Each edge pixel of a full 3x3 square lies 1 or sqrt(2) from its centre. */
	@Test
	public void shapeSignatureIsTheDistanceFromEachEdgePixelToTheCentroid() throws Exception {
		FloatScalarFieldTimestep square = new FloatScalarFieldTimestep(new int[] {5, 5}, new int[] {3, 3},
				new float[] {1}, new float[] {1}, null);
		square.setMembersAndValuesFromString("1,1,1,1,1,1,1,1,1;1,1,1,1,1,1,1,1,1");
		FloatArrayAttribute signature = square.convertShapeToArray();
		assertTrue(signature.getLength() > 0);
		for (int i = 0; i < signature.getLength(); i++) {
			float dist = signature.getValue(i);
			assertTrue("distance " + dist, Math.abs(dist - 1) < 1e-5 || Math.abs(dist - Math.sqrt(2)) < 1e-5);
		}
	}

	/** A surface vertex is found in a hash set by an equal coordinate. */
	@Test
	public void surfaceVerticesAreFoundByEqualCoordinates() throws Exception {
		HashSet<Coordinate> surface = new HashSet<Coordinate>(cube(0, 0, 0).findSurfaceVertices());
		assertTrue(surface.contains(new Coordinate(1, 1, 1)));
	}

	/** A shape distribution read back from its serialized form still gives an L1 distance. */
	@Test
	public void shapeDistributionL1DistanceAfterSerialization() throws Exception {
		ShapeDistribution shape = cube(0, 0, 0).getShapeDistribution();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(shape);
		out.close();
		ShapeDistribution read = (ShapeDistribution) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(0.0, read.getL1Distance(shape), 0.0);
	}

	/**
	 * Pairs 141 apart at right angles and pairs 100 apart in line share no distance and no angle,
	 * so both KS distances are 1.
	 */
	@Test
	public void relationshipDistributionsWithDifferentRangesAreFarApart() throws Exception {
		RelationshipDistribution across = new RelationshipDistribution(cube(100, 0, 0), cube(0, 100, 0));
		RelationshipDistribution along = new RelationshipDistribution(cube(100, 0, 0), cube(200, 0, 0));
		assertEquals(1.0, across.getKSDistanceOnDistance(along), 1e-9);
		assertEquals(1.0, across.getKSDistanceOnAngle(along), 1e-9);
	}
}
