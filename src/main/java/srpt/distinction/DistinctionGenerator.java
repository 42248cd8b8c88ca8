/*
 * Picks random distinction types for a schema and builds instances of them. The constructor asks
 * each allowed type how many distinctions the schema could yield, then turns those counts into a
 * cumulative table. getRandomDistinction draws a type with probability proportional to its count
 * and hands it to the static factory createNewDistinction. The table and the allowed types are
 * filled once in the constructor and only read afterwards. Two static helpers sort a type into
 * base or composite and into fielded or not.
 */
package srpt.distinction;

import java.util.Random;

import stdata.Data;
import stdata.schema.SchemaGraph;

public class DistinctionGenerator {

	// Distribution of that type of distinction
	double[] distinctionCDF; // PMF and subsequent CDF
	/**
	 * Kept in the same order as distinctionCDF, so entry i of the table belongs to
	 * allowedDistinctions[i]. The array is stored as given, not copied, so later changes to the
	 * caller's array would change which type each table entry selects.
	 */
	DistinctionType[] allowedDistinctions;
	
	public DistinctionGenerator(SchemaGraph schema, DistinctionType[] allowedDistinctions) {
		this.allowedDistinctions = allowedDistinctions;
		// From the schema, get the distribution of types of distinctions
		// that may be applicable.  Note that we treat the input 
		// types as base, even if they are actually augmentation distinctions
		int[] counts = new int[allowedDistinctions.length];
		// This total is the divisor when the table is normalized, so the counts must add up to
		// more than zero for the entries to be usable probabilities.
		int sumCounts = 0;
		for (int i=0; i<allowedDistinctions.length; i++) {
			// Count and the three relationship types also receive the whole allowed array, so
			// their weight depends on which other types are allowed alongside them.
			int count = getNumberOfPossibleDistinctions(allowedDistinctions[i], schema, allowedDistinctions);
			counts[i] = count;
			sumCounts += count;
		}
		
		// Now normalize to get the CDF
		distinctionCDF = new double[allowedDistinctions.length];
		// Carries the previous entry, so each entry is the sum of all shares up to and including
		// its own.
		double cdfSum = 0.0;
		for (int i=0; i<allowedDistinctions.length; i++) {
			// Adds this type's share to the running total, so the entries rise towards 1. For
			// example, counts {2, 3, 5} give a total of 10 and entries {0.2, 0.5, 1.0}. A type
			// with a count of zero repeats the previous entry, so it can only be chosen on an
			// exact tie with the boundary before it.
			distinctionCDF[i] = (counts[i] / (double) sumCounts) + cdfSum;
			cdfSum = distinctionCDF[i];
		}
	}

	/**
	 * Returns the number of possible distinction instances that can be generated from
	 * a distinction type.  This is used as part of selecting a distinction type at random.
	 * @param distinctionType
	 * @param schema
	 * @param allowedDistinctions
	 * @return
	 */
	private int getNumberOfPossibleDistinctions(DistinctionType distinctionType, SchemaGraph schema, DistinctionType[] allowedDistinctions) {
		// Each case delegates to the static counter of the matching class, so the weight of a type
		// is defined there and not here.
		switch (distinctionType) {
		case Exists:
			return ExistsDistinction.getNumberOfPossibleDistinctions(schema);
		case TemporalExists:
			return TemporalExistsDistinction.getNumberOfPossibleDistinctions(schema);
		case ArrayAttribute:
			return ArrayAttributeDistinction.getNumberOfPossibleDistinctions(schema);
		case ArrayPartialDerivative:
			return ArrayPartialDerivativeDistinction.getNumberOfPossibleDistinctions(schema);
		case ArrayTemporalDuration:
			return ArrayTemporalDurationDistinction.getNumberOfPossibleDistinctions(schema);
		case ArrayStatistics:
			return ArrayStatisticsDistinction.getNumberOfPossibleDistinctions(schema);
		case ArrayShapelet:
			return ArrayShapeletDistinction.getNumberOfPossibleDistinctions(schema);
		case ScalarAttribute:
			return ScalarAttributeDistinction.getNumberOfPossibleDistinctions(schema);
		case ScalarFieldAttribute:
			return ScalarFieldAttributeDistinction.getNumberOfPossibleDistinctions(schema);
		case ScalarFieldGradient:
			return ScalarFieldGradientDistinction.getNumberOfPossibleDistinctions(schema);
		case ScalarFieldStatistics:
			return ScalarFieldStatisticsDistinction.getNumberOfPossibleDistinctions(schema);
		case VectorFieldDivergence:
			return VectorFieldDivergenceDistinction.getNumberOfPossibleDistinctions(schema);
		case VectorFieldDeformation:
			return VectorFieldDeformationDistinction.getNumberOfPossibleDistinctions(schema);
		case VectorFieldVorticity:
			return VectorFieldVorticityDistinction.getNumberOfPossibleDistinctions(schema);
		case Field3DShapeDistribution: 
			return Field3DShapeDistributionDistinction.getNumberOfPossibleDistinctions(schema);
		case Field3DShapeDistributionChange:
			return Field3DShapeDistributionChangeDistinction.getNumberOfPossibleDistinctions(schema);
		case Count:
			return CountDistinction.getNumberOfPossibleDistinctions(schema, allowedDistinctions);
		case TemporalRelationship:
			return TemporalRelationshipDistinction.getNumberOfPossibleDistinctions(schema, allowedDistinctions);
		case FieldDistanceRelationship: 
			return FieldDistanceRelationshipDistinction.getNumberOfPossibleDistinctions(schema, allowedDistinctions);
		case FieldSpatialRelationship:
			return FieldSpatialRelationshipDistinction.getNumberOfPossibleDistinctions(schema, allowedDistinctions);
		default:
			// Every enum constant has a case above, so this branch is reached only by a constant
			// added without one. It still gives that type a weight of 1, so the type stays in the
			// table.
			System.err.println("Error: chose an unimplemented distinction type " + distinctionType);
			return 1;
		}
	}
	
	
	/**
	 * Generate a distinction at random from the schema graph and training data
	 * @param schema
	 * @param trainingData
	 * @param random
	 * @return
	 */
	public Distinction getRandomDistinction(SchemaGraph schema, Data trainingData, Random random) {
		// First select the type based on the CDF distribution for allowed distinctions in this data set
		double prob = random.nextDouble();
		DistinctionType type = null;
		for (int i=0; i<distinctionCDF.length; i++) {
			// Linear search for the first entry that is not below the draw, which
			// Random.nextDouble takes from [0, 1). With the table {0.2, 0.5, 1.0}, a draw of 0.37
			// fails 0.2, passes 0.5 and picks allowedDistinctions[1]. A draw equal to a boundary
			// goes to the lower type.
			if (prob <= distinctionCDF[i]) {
				type = allowedDistinctions[i];
				break;
			}
		}

		// Now create an instance of the distinction
		return createNewDistinction(type, schema, trainingData, random, allowedDistinctions);
	}
	
	/**
	 * Concrete instantiation
	 * @param type
	 * @param schema
	 * @param trainingData
	 * @param random
	 * @param allowedDistinctions
	 * @return
	 */
	public static Distinction createNewDistinction(DistinctionType type, SchemaGraph schema,
			Data trainingData, Random random, DistinctionType[] allowedDistinctions) {
		Distinction distinction;
		// Static, so callers can build a chosen type without a generator or its table. Each case
		// passes the schema and the random source.
		switch (type) {
		case Exists:
			// Exists and TemporalExists are built from the schema and random source alone; the
			// training data is not passed to them.
			distinction = new ExistsDistinction(schema, random);
			break;
		case TemporalExists:
			distinction = new TemporalExistsDistinction(schema, random);
			break;
		case ArrayAttribute:
			// The other single-item types also take the training data.
			distinction = new ArrayAttributeDistinction(schema, random, trainingData);
			break;
		case ArrayPartialDerivative:
			distinction = new ArrayPartialDerivativeDistinction(schema, random, trainingData);
			break;
		case ArrayTemporalDuration:
			distinction = new ArrayTemporalDurationDistinction(schema, random, trainingData);
			break;
		case ArrayStatistics:
			distinction = new ArrayStatisticsDistinction(schema, random, trainingData);
			break;
		case ArrayShapelet:
			distinction = new ArrayShapeletDistinction(schema, random, trainingData);
			break;
		case ScalarAttribute:
			distinction = new ScalarAttributeDistinction(schema, random, trainingData);
			break;
		case ScalarFieldAttribute:
			distinction = new ScalarFieldAttributeDistinction(schema, random, trainingData);
			break;
		case ScalarFieldGradient:
			distinction = new ScalarFieldGradientDistinction(schema, random, trainingData);
			break;
		case ScalarFieldStatistics:
			distinction = new ScalarFieldStatisticsDistinction(schema, random, trainingData);
			break;
		case VectorFieldDivergence:
			distinction = new VectorFieldDivergenceDistinction(schema, random, trainingData);
			break;
		case VectorFieldDeformation:
			distinction = new VectorFieldDeformationDistinction(schema, random, trainingData);
			break;
		case VectorFieldVorticity:
			distinction = new VectorFieldVorticityDistinction(schema, random, trainingData);
			break;
		case Field3DShapeDistribution:
			distinction = new Field3DShapeDistributionDistinction(schema, random, trainingData);
			break;
		case Field3DShapeDistributionChange:
			distinction = new Field3DShapeDistributionChangeDistinction(schema, random, trainingData);
			break;
		case Count:
			// Count and the relationship types take the allowed array first, which matches how
			// they were counted in the constructor.
			distinction = new CountDistinction(allowedDistinctions, schema, random, trainingData);
			break;
		case TemporalRelationship:
			distinction = new TemporalRelationshipDistinction(allowedDistinctions, schema, random, trainingData);
			break;
		case FieldDistanceRelationship:
			distinction = new FieldDistanceRelationshipDistinction(allowedDistinctions, schema, random, trainingData);
			break;
		case FieldSpatialRelationship:
			distinction = new FieldSpatialRelationshipDistinction(allowedDistinctions, schema, random, trainingData);
			break;
		default:
			System.err.println("Error: chose an unimplemented distinction type " + type);
			// After the message on standard error, the caller gets null for a type without a case.
			distinction = null;
			break;
		}
		return distinction;
	}

	public static boolean isBaseDistinction(DistinctionType type) {
		// The sixteen types that read one kind of item are base. Count and the three relationship
		// types, which are the ones given the allowed array elsewhere in this class, are not. A
		// constant without a case prints an error and counts as not base.
		switch (type) {
		case Exists:
			return true;
		case TemporalExists:
			return true;
		case ArrayAttribute:
			return true;
		case ArrayPartialDerivative:
			return true;
		case ArrayTemporalDuration:
			return true;
		case ArrayStatistics:
			return true;
		case ArrayShapelet:
			return true;
		case ScalarAttribute:
			return true;
		case ScalarFieldAttribute:
			return true;
		case ScalarFieldGradient:
			return true;
		case ScalarFieldStatistics:
			return true;
		case VectorFieldDivergence:
			return true;
		case VectorFieldDeformation:
			return true;
		case VectorFieldVorticity:
			return true;
		case Field3DShapeDistribution:
			return true;
		case Field3DShapeDistributionChange:
			return true;
		case Count:
			return false;
		case TemporalRelationship:
			return false;
		case FieldDistanceRelationship:
			return false;
		case FieldSpatialRelationship:
			return false;
		default:
			System.err.println("Error: chose an unimplemented distinction type " + type);
			return false;
		}
	}
	
	
	/**
	 * For an (possibly augmented) distinction type, does this involve a fielded
	 * data item?
	 * @param type
	 * @return
	 */
	public static boolean isFieldedDistinction(DistinctionType type) {
		// True for the scalar-field, vector-field and 3D shape types and for the field distance
		// and field spatial relationships. False for existence, the array types, scalar
		// attributes, Count and the temporal relationship. A constant without a case prints an
		// error and returns false.
		switch (type) {
		case Exists:
			return false;
		case TemporalExists:
			return false;
		case ArrayAttribute:
			return false;
		case ArrayPartialDerivative:
			return false;
		case ArrayTemporalDuration:
			return false;
		case ArrayStatistics:
			return false;
		case ArrayShapelet:
			return false;
		case ScalarAttribute:
			return false;
		case ScalarFieldAttribute:
			return true;
		case ScalarFieldGradient:
			return true;
		case ScalarFieldStatistics:
			return true;
		case VectorFieldDivergence:
			return true;
		case VectorFieldDeformation:
			return true;
		case VectorFieldVorticity:
			return true;
		case Field3DShapeDistribution:
			return true;
		case Field3DShapeDistributionChange:
			return true;
		case Count:
			return false;
		case TemporalRelationship:
			return false;
		case FieldDistanceRelationship:
			return true;
		case FieldSpatialRelationship:
			return true;
		default:
			System.err.println("Error: chose an unimplemented distinction type " + type);
			return false;
		}
	}
}
