/*
 * Checked message-only exception that Statistics throws for invalid arguments or non-converging
 * series.
 */
package utilities;

public class StatisticsException extends Exception {
	public StatisticsException(String exceptionMessage) {
		super(exceptionMessage);
	}
}
