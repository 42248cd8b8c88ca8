/*
 * Lists four array statistics; their count multiplies the array-attribute distinction total.
 */
package srpt.distinction;

public enum ArrayStatisticalTests {
	MAX,
	MIN,
	STD,
	AVERAGE
}
