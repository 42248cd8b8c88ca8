/*
 * Pairs an item name with an attribute name for use as a hash key, with both names compared
 * ignoring case.
 */
package srrf;

public class VariableImportanceScoreKey {
	String itemName;
	String attributeName;
	
	public VariableImportanceScoreKey(String itemName, String attributeName) {
		this.itemName = itemName;
		this.attributeName = attributeName;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// lower-cased so the hash agrees with the case-insensitive equals
		result = prime * result + ((attributeName == null) ? 0 : attributeName.toLowerCase().hashCode());
		result = prime * result + ((itemName == null) ? 0 : itemName.toLowerCase().hashCode());
		return result;
	}
	
	/**
	 * Keys "Age" and "AGE" for the same item are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		VariableImportanceScoreKey other = (VariableImportanceScoreKey) obj;
		if(other.itemName.equalsIgnoreCase(this.itemName) && other.attributeName.equalsIgnoreCase(this.attributeName)) {
			return true;
		}
		return false;
	}
}
