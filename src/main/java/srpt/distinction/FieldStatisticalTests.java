package srpt.distinction;

/**
 * Possible statistical tests to run on Field attributes
 */
public enum FieldStatisticalTests {
	/**
	 * Reordering these constants changes their ordinals.
	 */
	MAX,
	MIN,
	STD,
	AVERAGE,
	AREA,
	VOLUME;
}
