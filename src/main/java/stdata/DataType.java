/*
 * Value kinds an attribute schema can declare: text or floating-point.
 */
package stdata;

import java.io.Serializable;

public enum DataType implements Serializable
{
	STRING,
	FLOAT,
}
