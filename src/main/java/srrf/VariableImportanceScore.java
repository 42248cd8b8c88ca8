/*
 * Holds one schema item and attribute with its importance score and standard deviation. It orders
 * scores from highest to lowest and formats them as text or as a CSV row.
 */
package srrf;

import java.io.Serializable;

import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaItem;

public class VariableImportanceScore implements Serializable,
		Comparable<VariableImportanceScore> {
	private static final long serialVersionUID = 5628258613039107127L;
	SchemaItem item;
	SchemaAttribute attribute;
	double score;
	double std;

	/**
	 * The std field only changes through setStd; none of the forest code sets it.
	 */
	public VariableImportanceScore(SchemaItem item,
			SchemaAttribute attribute, double score, double std) {
		this.item = item;
		this.attribute = attribute;
		this.score = score;
		this.std = std;
	}

	@Override
	public String toString() {
		String str;
		if (item.isObject()) {
			str = "Object ";
		} else {
			str = "Relation ";
		}
		str += "type " + item.getType() + " " + attribute.getName()
				+ " has score " + score;
		return str;
	}

	public String getCSVHeader() {
		return "Object/Relation, Item type, Attribute Name, Average Score, Standard Deviation\n";
	}

	/**
	 * Columns follow getCSVHeader: kind, type, attribute name, score and std.
	 */
	public String toCSV() {
		String csv;
		if (item.isObject()) {
			csv = "Object, ";
		} else {
			csv = "Relation, ";
		}
		csv += item.getType() + "," + attribute.getName() + ", " + score
				+ ", " + std + "\n";
		return csv;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public void setStd(double std) {
		this.std = std;
	}

	/**
	 * Matches when both are objects or both are relations, and when the type names and the
	 * attribute names are equal ignoring case.
	 */
	public boolean isSameItemAndAttribute(VariableImportanceScore other) {
		if ((this.item.isObject() == other.item.isObject())
				&& this.item.getType().equalsIgnoreCase(other.item.getType())
				&& this.attribute.getName().equalsIgnoreCase(
						other.attribute.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * The order is reversed so that sorting puts higher scores first: 0.5 sorts before 0.2.
	 */
	@Override
	public int compareTo(VariableImportanceScore score2) {
		if (this.score > score2.score) {
			return -1;
		} else if (this.score < score2.score) {
			return 1;
		} else {
			return 0;
		}
	}

}
