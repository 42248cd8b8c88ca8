package stdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Random;

import org.junit.Test;

import utilities.XMLFileFilter;

public class DataTest {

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
}
