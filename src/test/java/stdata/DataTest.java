package stdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stdata.schema.SchemaAttribute;
import utilities.XMLFileFilter;

public class DataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A scalar on items living two steps and a shape array longer than any life are shuffled by length. */
	@Test
	public void permuteAttributeGivesEveryItemAnAttributeOfItsLength() throws Exception {
		String d = "src/test/resources/srrf/train/";
		Data data = new Data("src/test/resources/srrf/schema.xml");
		for (String file : new java.io.File(d).list(new XMLFileFilter())) {
			data.loadGraphsFromXML(d + file);
		}
		for (String name : new String[] {"size", "refl_2dshape_to_timeseries_start_time"}) {
			HashMap<STItem, Integer> lengths = new HashMap<STItem, Integer>();
			for (STGraphInterface graph : data.getGraphs()) {
				for (STItem item : graph.getItemsByType(true, "storm")) {
					lengths.put(item, item.getAttributeByName(name).getLength());
				}
			}
			data.permuteAttribute(data.getSchema().getObjectAttributeSchema("storm", name), true, "storm", new Random(1));
			for (STItem item : lengths.keySet()) {
				assertNotNull(item.getAttributeByName(name));
				assertEquals(lengths.get(item).intValue(), item.getAttributeByName(name).getLength());
			}
		}
	}

	/** Reflected relations carry the attributes of the relation they reflect. */
	@Test
	public void reflectionsKeepTheAttributesOfTheirRelation() throws Exception {
		Data data = new Data("src/test/resources/srrf/schema.xml");
		data.loadGraphsFromXML("src/test/resources/srrf/train/p1.xml");
		for (STGraphInterface graph : data.getGraphs()) {
			STRelation near = graph.getRelationsByType("near").get(0);
			STRelation reflection = graph.getRelationsByType("near_r").get(0);
			assertSame(near.getAttributeByName("dist"), reflection.getAttributeByName("dist"));
		}
	}

	/** A view's whole-graph maps hand out its copies of the permuted type, so changing them leaves the graph alone. */
	@Test
	public void viewMapsHandOutCopiesOfThePermutedType() throws Exception {
		Data data = new Data("src/test/resources/srrf/schema.xml");
		data.loadGraphsFromXML("src/test/resources/srrf/train/p1.xml");
		STGraphInterface graph = data.getGraphs().get(0);
		STObject storm = new STGraphView(graph, "size", true, "storm").getObjectsByType().get("storm").get(0);
		storm.removeAttribute(storm.getAttributeByName("size"));
		STRelation near = new STGraphView(graph, "dist", false, "near").getRelationsByType().get("near").get(0);
		near.removeAttribute(near.getAttributeByName("dist"));
		assertNotNull(graph.getObjectsByType("storm").get(0).getAttributeByName("size"));
		assertNotNull(graph.getRelationsByType("near").get(0).getAttributeByName("dist"));
	}

	/** Loading registers derived attributes on the schema without changing the list another loader thread is reading. */
	@Test
	public void loadingLeavesTheSchemaListAReaderHoldsUnchanged() throws Exception {
		Data data = new Data("src/test/resources/srrf/schema.xml");
		Iterator<SchemaAttribute> reading = data.getSchema().getObject("storm").getAttributes().iterator();
		reading.next();
		data.loadGraphsFromXML("src/test/resources/srrf/train/p1.xml");
		assertEquals("rain", reading.next().getName());
		assertNotNull(data.getSchema().getObjectAttributeSchema("storm", "mask_dynamic_max_gradient"));
	}

	/** A missing graph file is reported as such, not as a NullPointerException. */
	@Test(expected = FileNotFoundException.class)
	public void loadingAMissingGraphFileThrowsFileNotFound() throws Exception {
		new Data("src/test/resources/srrf/schema.xml").loadGraphsFromXML("src/test/resources/srrf/train/missing.xml");
	}

	/** Scalar and array attributes parse when assertions are enabled, as under java -ea. */
	@Test
	public void graphsParseWithAssertionsEnabled() throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {Data.class.getProtectionDomain().getCodeSource().getLocation()}, null);
		loader.setDefaultAssertionStatus(true);
		Class<?> dataClass = loader.loadClass("stdata.Data");
		Object data = dataClass.getConstructor(String.class).newInstance("src/test/resources/srrf/schema.xml");
		dataClass.getMethod("loadGraphsFromXML", String.class).invoke(data, "src/test/resources/srrf/train/p1.xml");
		loader.close();
	}

	/** The serialized copy lies beside its XML file, also in a folder whose name holds "xml". */
	@Test
	public void serializedCopyLiesBesideTheXmlFile() throws Exception {
		File dir = tmp.newFolder("xml");
		File xml = new File(dir, "p1.xml");
		Files.copy(new File("src/test/resources/srrf/train/p1.xml").toPath(), xml.toPath());
		new Data("src/test/resources/srrf/schema.xml").loadGraphsFromXMLAndSaveSerialized(xml.getPath());
		assertTrue(new File(dir, "p1.obj").exists());
	}
}
