/*
 * Orders scores from highest to lowest, the same order as VariableImportanceScore.compareTo.
 */
package srrf;

import java.util.Comparator;

public class VariableImportanceScoreComparator implements
		Comparator<VariableImportanceScore> {

	@Override
	public int compare(VariableImportanceScore score1,
			VariableImportanceScore score2) {
		if (score1.score > score2.score) {
			return -1;
		} else if (score1.score < score2.score) {
			return 1;
		} else {
			return 0;
		}
	}

}
