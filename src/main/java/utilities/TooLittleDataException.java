package utilities;

/**
 * An Exception thrown when not enough data is available
 * for a particular operation. For instance, this might
 * be thrown when a statistical operation would have an
 * expected value of less than one. 
 */
public class TooLittleDataException extends Exception {
	
	/**
	 * Carries only a message; chiSquared puts the offending expected value in it.
	 */
	public TooLittleDataException(String exceptionMessage) {
		super(exceptionMessage);
	}

}
