/*
 * Checked exception that only passes a caller-supplied message to Exception.
 */
package utilities;

public class IncorrectLabelCountException extends Exception{

	private static final long serialVersionUID = 1L;

	public IncorrectLabelCountException(String exceptionMessage) {
		super(exceptionMessage);
	}
}
