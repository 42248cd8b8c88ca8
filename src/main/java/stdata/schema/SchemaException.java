/*
 * Checked exception thrown when a schema type string names no known type.
 */
package stdata.schema;

@SuppressWarnings("serial")
public class SchemaException extends Exception {
	public SchemaException() {
		super();
	}

	public SchemaException(String msg) {
		super(msg);
	}
}
