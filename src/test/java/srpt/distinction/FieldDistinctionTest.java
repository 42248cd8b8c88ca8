/*
 * Checks field distinctions in two ways. On a one-graph file written into a temporary folder, both
 * threshold distinctions must send the graph to the yes branch and save only the storm whose
 * values pass. On the example training data, randomly built distance and spatial relationship
 * distinctions must each be valid for some seed. The rule gives each test a fresh folder that is
 * removed afterwards.
 */
package srpt.distinction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stdata.Data;
import stdata.STGraphInterface;
import stdata.attribute.FloatAttribute;

import utilities.XMLFileFilter;

public class FieldDistinctionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** With matches saved, a storm whose field is below the threshold is not recorded after one that matched. */
	@Test
	public void savedMatchesHoldOnlyMatchingItems() throws Exception {
		// %<s reuses the previous argument, so both timesteps of a storm carry the same four
		// values: 50 for s1 and 10 for s2.
		String field = "<refl><timestep corner=\"0,0\" size=\"2,2\" dx=\"1\" dy=\"1\">%s;1,1,1,1</timestep>"
				+ "<timestep corner=\"0,0\" size=\"2,2\" dx=\"1\" dy=\"1\">%<s;1,1,1,1</timestep></refl>";
		File file = folder.newFile("g.xml");
		FileWriter writer = new FileWriter(file);
		writer.write("<graphs>\n<graph id=\"g\" class_label=\"pos\" start_time=\"0\" end_time=\"1\">\n"
				+ "<storm id=\"s1\" start_time=\"0\" end_time=\"1\"><size>1</size>" + String.format(field, "50,50,50,50") + "</storm>\n"
				+ "<storm id=\"s2\" start_time=\"0\" end_time=\"1\"><size>2</size>" + String.format(field, "10,10,10,10") + "</storm>\n"
				+ "</graph>\n</graphs>\n");
		// Closed before loading so the whole text is flushed to disk.
		writer.close();
		Data data = new Data("src/test/resources/srrf/schema.xml");
		data.loadGraphsFromXML(file.getPath());
		STGraphInterface graph = data.getGraphs().get(0);
		// 40 lies between 10 and 50, so only s1 can pass.
		FloatAttribute forty = new FloatAttribute(40);
		for (Distinction distinction : Arrays.<Distinction>asList(
				new ScalarFieldAttributeDistinction(true, "refl", forty, false, false, "storm"),
				new ScalarFieldStatisticsDistinction(true, "refl", forty, false, FieldStatisticalTests.MAX, "storm"))) {
			// Set before splitData so the matches are recorded during the split.
			distinction.setSaveMatches(true);
			assertEquals(1, distinction.splitData(data).get(Distinction.YES_BRANCH).getGraphs().size());
			// The expected list is just the first storm the graph returns; s2, which follows a
			// match, must not be added.
			assertEquals(graph.getObjectsByType("storm").subList(0, 1), distinction.getMatchingItems().get(graph));
		}
	}

	/** The field relationship distinctions built at random from the example data can be valid. */
	@Test
	public void randomFieldRelationshipsCanBeValid() throws Exception {
		String d = "src/test/resources/srrf/train/";
		Data data = new Data("src/test/resources/srrf/schema.xml");
		for (String file : new File(d).list(new XMLFileFilter())) {
			data.loadGraphsFromXML(d + file);
		}
		DistinctionType[] allowed = {DistinctionType.ScalarFieldAttribute, DistinctionType.ScalarFieldStatistics};
		boolean distance = false, spatial = false;
		// Tries seeds 0 to 199 and stops early once both kinds have been valid at least once; |=
		// keeps any earlier success.
		for (int seed = 0; seed < 200 && !(distance && spatial); seed++) {
			distance |= new FieldDistanceRelationshipDistinction(allowed, data.getSchema(), new Random(seed), data).isValid();
			spatial |= new FieldSpatialRelationshipDistinction(allowed, data.getSchema(), new Random(seed), data).isValid();
		}
		assertTrue(distance);
		assertTrue(spatial);
	}
}
