package utilities;

import java.util.ArrayList;

import stdata.Data;
import stdata.STGraphInterface;
import stdata.schema.SchemaGraph;

/**
 * Represents a contingency table and allows for other operations to be performed on that data
 *
 */
public class ContingencyTable {

	/**
	 * The values for each cell in the table
	 */
	double [][] table;
	/**
	 * The number of rows in the table
	 */
	int numRows;
	/**
	 * The number of columns in the table
	 */
	int numColumns;
	
	/**
	 * Initialize a new table with all cells having value of 0
	 * @param numRows The number of rows for the new table
	 * @param numColumns The number of columns for the new table
	 */
	public ContingencyTable(int numRows, int numColumns) {
		// Java zero-fills new arrays, so every count starts at 0. A negative size throws
		// NegativeArraySizeException.
		this.table = new double[numRows][numColumns];
		this.numRows = numRows;
		this.numColumns = numColumns;
	}
	
	/**
	 * Set the value of a single table cell
	 * @param r the row of value to change
	 * @param c the column of value to change
	 * @param newValue the new value value to use
	 */
	public void setTableValue(int r, int c, double newValue) {
		// Indexes are not range-checked here; an out-of-range row or column throws
		// ArrayIndexOutOfBoundsException.
		this.table[r][c] = newValue;
	}
	
	/**
	 * Increment a single table cell by one
	 * @param r the row of value to change
	 * @param c the column of value to change
	 */
	public void incrementTableValue(int r, int c) {
		this.table[r][c] += 1;
	}
	/**
	 * Perform a CHI2 test to see if there is a link between row and column
	 * Will fail if expected value is less than 1
	 * @return a non-negative value which is low for independent groups
	 * @throws TooLittleDataException
	 */
	public double chiSquared() throws TooLittleDataException {
		
		double [] rowSums = new double[this.numRows];
		double [] colSums = new double[this.numColumns];
		
		// n is the grand total, gathered in the same pass as the row sums.
		double n = 0.0;
		for(int r = 0; r < this.numRows; r++) {
			for(int c=0; c < this.numColumns; c++) {
				rowSums[r] += table[r][c];
				n += table[r][c];
			}
		}
		
		for(int c = 0; c < this.numColumns; c++) {
			for(int r =0; r< numRows; r++) {
				colSums[c] += table[r][c];
			}
		}
		
		double chi = 0.0;
		for(int r=0; r < numRows; r++) { 
			// Rows and columns whose total is zero are skipped, so empty categories never give an
			// expected value of 0 to divide by.
			if(rowSums[r]!= 0) {
				for(int c = 0; c < numColumns; c++) {
					if(colSums[c]!= 0) {
						// Expected count is row total times column total over n: row 10, column 6,
						// n 30 gives 2.
						double expected = (rowSums[r]*colSums[c]/n);
						// One cell below 1 aborts the whole test rather than being left out.
						if(expected < 1) {
							throw new TooLittleDataException("Error: the expected value should be at least 1 to be stable and it was " + expected );							
						}
						// Each cell adds (observed - expected)^2 / expected: observed 5, expected
						// 2 adds 4.5.
						double newVal= (table[r][c]- expected)*(table[r][c]- expected)/expected;
						chi += newVal;
					}
				}
			}
		}
		
		return chi;
	}
	
	/**
	 * Assumes that this table was sized to by rows |splits| columns |classes| Fills in the table to count
	 * graphs of a given class in a given split
	 * Important: the row index for each split is based on the index of that split in the input list
	 * @param splits the set of data to check. Ordered list.
	 * @param schema Schema to use in determining class labels/indices
	 */
	public void fillInValues(ArrayList<Data> splits, SchemaGraph schema) {
		int row = 0;
		for(Data split: splits) {
			for(STGraphInterface graph: split.getGraphs()) {
				// The row is the split's position in the list and the column is the schema's class
				// index. Counts add to what is already there, so filling twice doubles them.
				this.table[row][schema.getClassLabelIndex(graph.getLabel())] += 1;
			}
			row++;
		}
	}	
	
	/**
	 * Return a string rendering of the table
	 */
	@Override
	public String toString() {
		String str = "Contingency table has "+this.numRows + " rows "+this.numColumns+" columns\n";
		for(int r = 0; r < numRows; r++) {
			for(int c=0; c < numColumns; c++) {
				str += table[r][c]+" ";
			}
			str += "\n";
		}
		return str;
	}

	/**
	 * Get what the degrees of freedom are for this table
	 * @return the degrees of freedom
	 */
	public int getDegreesOfFreedom() {
		// For example, a 3 by 4 table gives 6.
		return (numRows -1)*(numColumns -1);
	}

	/**
	 * Get the accuracy of the table
	 * @return The accuracy of the table
	 */
	public double getAccuracy() {
		double n = 0.0;
		double right = 0.0;
		for(int r = 0; r < numRows; r++) {
			for(int c=0; c < numColumns; c++) {
				n += table[r][c];
				// An empty table gives 0/0, which is NaN.
				if(r==c) { //assume c== r is correct.
					right += table[r][c]; 
				}
			}
		}
		return right/n;
	}

	/**
	 * Get the votes in the correct class.
	 * @return The votes in the correct class.
	 */
	public double getVotesForCorrectClass() {
		double right = 0.0;
		for(int r = 0; r < numRows; r++) {
			// Reads table[r][r] for every row, so there must be at least as many columns as rows.
			right += table[r][r]; 
		}
		return right;
	}

	/**
	 * Skill score for a square table: (diagonal/n - sum of row*column totals/n^2) / (1 - sum of
	 * squared column totals/n^2). For [[4,1],[1,4]]: (0.8 - 0.5) / (1 - 0.5) = 0.6.
	 */
	public double getTSS() {
		double n = 0.0;

		// This assert is only checked when the JVM runs with assertions enabled.
		assert(this.numRows == this.numColumns);

		double [] rowSums = new double[this.numRows];
		double [] colSums = new double[this.numColumns];

		for(int r = 0; r < this.numRows; r++) {
			for(int c=0; c < this.numColumns; c++) {
				rowSums[r] += table[r][c];
				n += table[r][c];
			}
		}

		for(int c = 0; c < this.numColumns; c++) {
			for(int r =0; r< numRows; r++) {
				colSums[c] += table[r][c];
			}
		}

		double sum1 = 0;
		double sum2 = 0;
		double sum3 = 0;

		for(int r =0; r < this.numRows; r++) {
			sum1 += this.table[r][r];
			sum2 += rowSums[r]*colSums[r];
			sum3 += colSums[r]*colSums[r];
		}

		double numerator = (1.0/n)*sum1 - (1.0/(n*n))*sum2;
		double denominator = 1 - (1.0/(n*n))*sum3;

		return numerator/denominator;
	}

	public double getHSS() {
		double n = 0.0;

		assert(this.numRows == this.numColumns);

		double [] rowSums = new double[this.numRows];
		double [] colSums = new double[this.numColumns];

		for(int r = 0; r < this.numRows; r++) {
			for(int c=0; c < this.numColumns; c++) {
				rowSums[r] += table[r][c];
				n += table[r][c];
			}
		}

		for(int c = 0; c < this.numColumns; c++) {
			for(int r =0; r< numRows; r++) {
				colSums[c] += table[r][c];
			}
		}

		double sum1 = 0;
		double sum2 = 0;
		double sum3 = 0;

		for(int r =0; r < this.numRows; r++) {
			sum1 += this.table[r][r];
			sum2 += rowSums[r]*colSums[r];
			sum3 += rowSums[r]*colSums[r];
		}

		double numerator = (1.0/n)*sum1 - (1.0/(n*n))*sum2;
		double denominator = 1 - (1.0/(n*n))*sum3;

		return numerator/denominator;
	}
	
}
