/*
 * Names the twenty distinction kinds that DistinctionGenerator switches over. Its helpers treat
 * Count and the three relationship kinds as composite and all the rest as base.
 */
package srpt.distinction;

public enum DistinctionType {
	Exists,
	TemporalExists,
	ArrayAttribute,
	ArrayPartialDerivative,
	ArrayTemporalDuration,
	ArrayStatistics,
	ArrayShapelet,
	ScalarAttribute,
	ScalarFieldAttribute,
	ScalarFieldStatistics,
	ScalarFieldGradient,
	VectorFieldDivergence,
	VectorFieldDeformation,
	VectorFieldVorticity,
	Field3DShapeDistribution,
	Field3DShapeDistributionChange,
	Count,
	TemporalRelationship,
	FieldDistanceRelationship,
	FieldSpatialRelationship;
}
