/*
 * Seven named ways to compare two items' start and end times.
 */
package srpt.distinction;

public enum TemporalRelationshipType {
	BEFORE,
	MEETS,
	OVERLAPS,
	EQUALS,
	STARTS,
	FINISHES,
	DURING
}
