/*
 * Loads the small stdata schema and graph file to check the vector-field arrays computed during
 * loading and relationship-distribution matching on copies. It also builds a graph by hand to
 * check how rejected objects and copies affect it. The file-based tests set the schema on Data and
 * then load the graphs.
 */
package stdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import stdata.attribute.FloatArrayAttribute;
import stdata.attribute.RelationshipDistribution;
import stdata.attribute.RelationshipDistributionKey;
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
			// A delta of 0 demands exact equality with the zlevel0 value at index 0.
			assertEquals(name, level0, ((FloatArrayAttribute) overall.getValue()).getValue(0), 0.0f);
		}
	}

	/** A rejected object can be added again once mended, and an object added to a copy stays out of its source. */
	@Test
	public void rejectedAndCopiedObjectsLeaveTheGraphAlone() throws Exception {
		STGraph graph = new STGraph("g", "neg", 0, 1, null);
		graph.addObject(new STObject("a", "storm", 0, 1));
		// The copy gets "b"; the source must still hold only "a".
		new STGraph(graph, "copy").addObject(new STObject("b", "storm", 0, 1));
		assertEquals(1, graph.getObjectsByType("storm").size());
		try {
			// This object ends at 2, past the graph's end of 1, and addObject must throw.
			graph.addObject(new STObject("late", "storm", 0, 2));
			fail();
		} catch (GraphValidationException e) {
			// A rejected object must leave no trace under its id.
			assertNull(graph.getObjectByID("late"));
		}
		// The same id with times inside the graph now succeeds, giving two storms.
		graph.addObject(new STObject("late", "storm", 0, 1));
		assertEquals(2, graph.getObjectsByType("storm").size());
	}

	/** Copies of a precomputed graph find its relationship distributions, as the graph does. */
	@Test
	public void copiesOfAPrecomputedGraphMatchRelationshipDistributions() throws Exception {
		Data data = new Data();
		data.setSchema(new SchemaGraph("src/test/resources/stdata/schema.xml"));
		data.loadGraphsFromXML("src/test/resources/stdata/graphs.xml");
		STGraph graph = (STGraph) data.getGraphByID("g1");
		STItem c1 = graph.getObjectByID("c1");
		STItem c2 = graph.getObjectByID("c2");
		// The reference is taken from the original graph's map, keyed by the first timesteps of
		// both canonical shapes.
		RelationshipDistribution reference = graph.getRelationshipDistributionMap().get(
				new RelationshipDistributionKey(c1.getCanonicalShape().getTimestep(0), c2.getCanonicalShape().getTimestep(0)));
		// Covers the graph itself, a copy made by the copy constructor and a deep copy.
		for (STGraph copy : new STGraph[] {graph, new STGraph(graph, "copy"), graph.deepCopy()}) {
			// Objects are looked up in each copy, so each copy's own items are matched.
			c1 = copy.getObjectByID("c1");
			c2 = copy.getObjectByID("c2");
			assertTrue(copy.doRelationshipDistributionsMatch(c1, c1.getCanonicalShape(), c2, c2.getCanonicalShape(), reference, 1));
		}
	}
}
