package stdata;

/**
 * This is a general exception that is meant to be thrown whenever graph validation fails
 */
public class GraphValidationException extends Exception {

	/**
	 * Constructs a new GraphValidationException without an error message
	 */
	public GraphValidationException() {
		// This is a checked exception, so callers of addObject and addRelation must catch or
		// declare it.
		super();
	}

	/**
	 * Constructs a new GraphValidationException with the given error message msg
	 * @param msg - the message to pass to Throwable's constructor
	 */
	public GraphValidationException(String msg) {
		super(msg);
	}
}
