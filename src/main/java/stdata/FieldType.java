package stdata;

import java.io.Serializable;

/**
 * Describes the different types of fields
 *
 */
public enum FieldType implements Serializable
{
	SCALAR,				// Scalar value which is the same at all points in spacetime
	
	ARRAY,				// Any array of things
	
	SCALAR_FIELD,		// Scalar field over a spacetime volume
	
	VECTOR2D_FIELD,		// 2D vector field over spacetime volume
	
	VECTOR3D_FIELD,		// 3D vector field over spacetime volume
}
