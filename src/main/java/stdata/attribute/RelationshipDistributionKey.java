/*
 * Builds a key for a pair of field timesteps by storing first the timestep whose toString sorts
 * later. Equality and hashing use only the two item types, the two item ids and the first
 * timestep's number, so the stored FieldTimestep references play no part in map lookups.
 */
package stdata.attribute;

import java.io.Serializable;

/**
 * A hashable key that is used to identify either the distribution of a field or a comparison between two fields.
 */
public class RelationshipDistributionKey implements Serializable {
	private static final long serialVersionUID = -7244257893025834265L;
	
	FieldTimestep time1;
	FieldTimestep time2;
	
	String itemType1;
	String itemType2;
	
	String itemId1;
	String itemId2;
	
	int timestep;
	
	public RelationshipDistributionKey(FieldTimestep time1, FieldTimestep time2) {
		// With toString values "B" and "A", either argument order stores the "B" timestep as
		// time1; equal strings fall to the else branch.
		int stringCompare = time1.toString().compareTo(time2.toString());
		if (stringCompare > 0) {
			this.time1 = time1;
			this.time2 = time2;
		} else {
			this.time1 = time2;
			this.time2 = time1;
		}
		
		itemType1 = this.time1.itemType;
		itemType2 = this.time2.itemType;
		itemId1 = this.time1.itemId;
		itemId2 = this.time2.itemId;		
		// Only time1's timestep number is kept, so time2's number does not affect the key.
		timestep = this.time1.timestep;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((itemId1 == null) ? 0 : itemId1.hashCode());
		result = prime * result + ((itemId2 == null) ? 0 : itemId2.hashCode());
		result = prime * result + ((itemType1 == null) ? 0 : itemType1.hashCode());
		result = prime * result + ((itemType2 == null) ? 0 : itemType2.hashCode());
		result = prime * result + timestep;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RelationshipDistributionKey other = (RelationshipDistributionKey) obj;
		if (itemId1 == null) {
			if (other.itemId1 != null)
				return false;
		} else if (!itemId1.equals(other.itemId1))
			return false;
		if (itemId2 == null) {
			if (other.itemId2 != null)
				return false;
		} else if (!itemId2.equals(other.itemId2))
			return false;
		if (itemType1 == null) {
			if (other.itemType1 != null)
				return false;
		} else if (!itemType1.equals(other.itemType1))
			return false;
		if (itemType2 == null) {
			if (other.itemType2 != null)
				return false;
		} else if (!itemType2.equals(other.itemType2))
			return false;
		if (timestep != other.timestep)
			return false;
		return true;
	}
	
}
