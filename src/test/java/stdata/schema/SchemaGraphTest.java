package stdata.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stdata.DataType;
import stdata.FieldType;

public class SchemaGraphTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The written schema keeps the field data and the ignore flag, and reads back as the one read. */
	@Test
	public void writtenSchemaReadsBackAsRead() throws Exception {
		SchemaGraph schema = new SchemaGraph("src/test/resources/srrf/schema.xml");
		String written = new File(tmp.getRoot(), "schema.xml").getPath();
		schema.writeSchemaToFile(written);
		SchemaGraph back = new SchemaGraph(written);
		assertEquals(DataType.FLOAT, back.getFieldData("grid"));
		assertEquals(FieldType.SCALAR_FIELD, back.getFieldField("grid"));
		assertTrue(back.getObjectAttributeSchema("storm", "note").getIgnore());
		assertEquals(schema.toXML(), back.toXML());
	}

	/** Array values written with a space after each comma read as the plain comma-separated ones. */
	@Test
	public void arrayValuesAllowSpacesAfterCommas() throws Exception {
		SchemaAttribute labels = new SchemaAttribute("class_labels", "str-array", false);
		labels.setValue("neg, pos");
		assertEquals(java.util.Arrays.asList("neg", "pos"), labels.getValue());
		SchemaAttribute weights = new SchemaAttribute("weights", "float-array", false);
		weights.setValue("1.5, 2");
		assertEquals(java.util.Arrays.asList(1.5f, 2f), weights.getValue());
	}
}
