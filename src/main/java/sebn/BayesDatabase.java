package sebn;

import Jama.Matrix;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import utilities.GeneralUtilities;

/**
 * Holds samples as rows and attributes as columns of a Jama Matrix. Columns listed in the mask
 * stay in the matrix but are hidden from getMatrix, getAttributeIndex, getNumberOfAttributes and
 * the string methods.
 */
public class BayesDatabase {

	/**
	 * the data stored in the database, unmasked
	 */
	private Matrix data;
	
	/**
	 * attributes in the database and their index in a matrix
	 */
	private HashMap<String, Integer> indicesByAttributes;

	/**
	 * Raw column indices of data that are hidden. Indices refer to the unmasked matrix, not to
	 * positions in the masked view.
	 */
	private HashSet<Integer> mask;
	
	/**
	 * Result of getBaggedDatabase: in holds the drawn rows, out holds the rows never drawn.
	 */
	public class BaggedDatabase {
		public BayesDatabase in, out;
	}
	
	/**
	 * Caches computed on first request for the mask in force at that time; setMask does not clear
	 * them.
	 */
	private Matrix mean, sumSquaredError;
	
	/**
	 * used to denote the use of temporal elements
	 */
	@Deprecated
	private char temporalSignifier;
	
	
	/**
	 * Constructors that take no signifier leave this as the char default, zero, and merging
	 * requires equal signifiers.
	 */
	public char getTemporalSignifier() {
		return temporalSignifier;
	}
	//***************************************
	//***             Constructors        ***
	//***************************************
	/**
	 * base constructor 
	 * @param attributes the attributes in the database
	 */
	public BayesDatabase(ArrayList<String> attributes) {
		// initialize the empty database with the appropriate type
		// and number of attributes
		data = new Matrix(0, attributes.size());
		
		setMask(new HashSet<Integer>());
		
		// A repeated name keeps its last index. With zero rows the consistency check passes
		// whatever the list holds.
		indicesByAttributes = new HashMap<String, Integer>();
		for(int i = 0; i < attributes.size(); i++)
			indicesByAttributes.put(attributes.get(i), i);
		
		// if the passed attribute list has an invalid structure
		// throw an error
		if(!verifyAttributeConsistency())
			throw new IllegalArgumentException("Bad attribute " +
					"list passed to BayesDatabase constructor! " +
					"Given: "+attributes);
	}

	/**
	 * Public, so it can also be called on a built database; it replaces data with a copy and
	 * resets the mask to empty.
	 */
	public void constructorHelper(Matrix data, ArrayList<String> attributes) {
		// deep-copy the matrix and save it
		this.data = data.copy();
		
		setMask(new HashSet<Integer>());
		
		// hash-map of attribute names and indices
		indicesByAttributes = new HashMap<String, Integer>();
		for(int i = 0; i < attributes.size(); i++)
			indicesByAttributes.put(attributes.get(i), i);
		
		// if the passed attribute list has an invalid structure
		// throw an error
		if(!verifyAttributeConsistency())
			throw new IllegalArgumentException("Bad attribute " +
					"list passed to BayesDatabase constructor! " +
					"Given: "+attributes);
	}
	
	public BayesDatabase(Matrix data, ArrayList<String> attributes, char temporalSignifier) {
		this.temporalSignifier = temporalSignifier;
		constructorHelper(data, attributes);
	}
	
	/**
	 * constructor for a database. Performs a deep-copy of the matrix so changes to the original,
	 * outside the database, do not impact the contents of the database
	 * @param data matrix of database values
	 * @param attributes list of attributes witin the data set
	 */
	public BayesDatabase(Matrix data, ArrayList<String> attributes) {
		constructorHelper(data, attributes);
	}
	
	/**
	 * Keeps both the matrix and the map by reference. Methods in this class pass
	 * this.indicesByAttributes, so derived databases share one map.
	 */
	public void constructorHelper(Matrix data, HashMap<String, Integer> attributes) {
		// save the matrix (no copy is made)
		this.data = data;

		// hash-map of attribute names and indices
		indicesByAttributes = attributes;
		
		// Must come before the consistency check, which reads the mask. With an empty mask, every
		// column 0..cols-1 must be named exactly once.
		setMask(new HashSet<Integer>());

		// if the passed attribute map has an invalid structure
		// throw an error
		if(!verifyAttributeConsistency())
			throw new IllegalArgumentException("Bad attribute " +
					"hashmap passed to BayesDatabase constructor! " +
					"Given: "+attributes);
	}
	
	public BayesDatabase(Matrix data, HashMap<String, Integer> attributes) {
		constructorHelper(data, attributes);
	}
	
	public BayesDatabase(Matrix data, HashMap<String, Integer> attributes, char temporalSignifier) {
		this.temporalSignifier = temporalSignifier;
		constructorHelper(data, attributes);
	}
	
	/**
	 * Stacks the rows of data above those of other. Both must have equal maps, signifiers and
	 * masks; the map and mask of data are then shared, not copied.
	 */
	public BayesDatabase(BayesDatabase data, BayesDatabase other) {

		if(!data.indicesByAttributes.equals(other.indicesByAttributes)) {
			System.out.println(data.indicesByAttributes);
			System.out.println(other.indicesByAttributes);
			throw new IllegalArgumentException("Attempting to construct a database " +
						"out of two databases that do not contain the same attributes!");
		}
		
		if(data.temporalSignifier != other.temporalSignifier)
			throw new IllegalArgumentException("Attempting to merge two databases that" +
						" have different temporal signifiers!");
		
		if(!data.getMask().equals(other.getMask()))
			throw new IllegalArgumentException("Attempting to merge two databases tha" +
						"t have different attribute masks!");
	
		
		this.temporalSignifier = data.temporalSignifier;
		
		this.indicesByAttributes = data.indicesByAttributes;
		
		// For example, 3 rows plus 2 rows give 5 rows, with other in rows 3 and 4.
		this.data = new Matrix(data.getNumberOfSamples()+other.getNumberOfSamples(),
								data.data.getColumnDimension());
		
		this.data.setMatrix(0, data.getNumberOfSamples()-1, 0, data.data.getColumnDimension()-1, data.data);
		this.data.setMatrix(data.getNumberOfSamples(), data.getNumberOfSamples()+other.getNumberOfSamples()-1, 0, data.data.getColumnDimension()-1, other.data);
		
		this.setMask(data.getMask());
	}
	
	/**
	 * Pairs each record with the one lag rows later. Accepted lags run from 1 to
	 * getNumberOfAttributes()-1. For example, 10 rows, 3 columns and lag 2 give an 8 x 6 matrix,
	 * where row r holds record r in columns 0-2 and record r+2 in columns 3-5.
	 */
	public BayesDatabase getDynamicDatabase(int lag, char temporalSignifier) {
		if(lag > 0 && lag < getNumberOfAttributes()) {
			// gets the relevant portions of the internal matrix
			Matrix shifted = data.getMatrix(lag, data.getRowDimension()-1, 0, data.getColumnDimension()-1);
			Matrix unshifted = data.getMatrix(0, data.getRowDimension()-1-lag, 0, data.getColumnDimension()-1);
			
			// creates a new matrix with the total number of rows equal to the original less the lag
			// and the total number of columns equal to twice the original.
			Matrix combined =new Matrix(data.getRowDimension()-lag, data.getColumnDimension()*2);
			// puts the unshifted data into the first N attributes of each
			// entry, where N is the number of attributes in database
			combined.setMatrix(0, data.getRowDimension()-1-lag, 0, data.getColumnDimension()-1, unshifted);
			// puts the shifted data into the latter N attributes of each
			// entry, where N is the number of attributes in database
			combined.setMatrix(0, data.getRowDimension()-1-lag, data.getColumnDimension(), data.getColumnDimension()*2-1, shifted);
			
			// creates a new set of attribute indices, which add the temporal
			// signifier to all the attribute names in the map
			// and creates a new set of indices for the second half of the matrix
			HashMap<String, Integer> shiftedIndex = new HashMap<String, Integer>();
			// Signified names point to the earlier copy in the first half, and plain names to the
			// later copy in the second half.
			for(String name : indicesByAttributes.keySet()) {
				shiftedIndex.put(temporalSignifier+name, indicesByAttributes.get(name));
				shiftedIndex.put(name, indicesByAttributes.get(name)+data.getColumnDimension());
			}
			
			BayesDatabase result = new BayesDatabase(combined, shiftedIndex, temporalSignifier);
			// both copies of a masked column stay hidden
			HashSet<Integer> shiftedMask = new HashSet<Integer>();
			for(Integer hidden : getMask()) {
				shiftedMask.add(hidden);
				shiftedMask.add(hidden+data.getColumnDimension());
			}
			result.setMask(shiftedMask);
			
			return result;
		}
		
		else throw new IllegalArgumentException("Bad lag given to getDynamicDatabase!" +
				" Expected a value between 1 and "+(getNumberOfAttributes()-1)+
				" but got "+lag);
	}
	
	/**
	 * used to split the database into two sets, one of which contains a certain percentage
	 * of the examples, chosen at random, of the first, and the second set containing the
	 * remainder
	 * @param percentage between 0 and 1, determines what percentage of the database 
	 * 		will be in the second return value
	 * @return an array of 2 bayesdatabases, with the second containing 'percentage'
	 * 		of the data, chosen at random
	 */
	public BayesDatabase[] splitDatabase(double percentage) {
		// The second result gets floor(samples * percentage) rows, drawn without replacement. For
		// example, 10 samples at 0.25 give 2 rows, leaving 8 in the first result.
		if(percentage < 0 || percentage > 1)
			throw new IllegalArgumentException("Percentage given to splitDatabase must be " +
					" between 0 and 1! Given "+percentage);
		
		// determine the number of elements that should be in each split
		int number = (int) Math.floor(getNumberOfSamples()*percentage);		
		
		// a set of all possible indices
		ArrayList<Integer> indices = new ArrayList<Integer>(getNumberOfSamples());
		// a set of indices selected for the split.
		ArrayList<Integer> splitIndices= new ArrayList<Integer>(number);

		for(int i = 0; i < getNumberOfSamples(); i++) {
			indices.add(i);
		}
		
		while(splitIndices.size() < number) {
			// Removing from indices keeps a row from being drawn twice. The first result keeps the
			// original row order; the second is in draw order.
			splitIndices.add(indices.remove(GeneralUtilities.rand.nextInt(indices.size())));
		}
		
		// the set of rows to be included in the first database
		int[] kept_rows = new int[indices.size()];
		// the set of rows to be included in the second database
		int[] split_rows = new int[splitIndices.size()];
		
		for(int i = 0; i < indices.size(); i++)
			kept_rows[i] = indices.get(i);
		
		for(int i = 0; i < splitIndices.size(); i++)
			split_rows[i] = splitIndices.get(i);
		
		BayesDatabase[] result = new BayesDatabase[2];
		// construct the databases by returning the remaining rows in
		// the first part of the split, and the selected rows in the second
		result[0] = new BayesDatabase(data.getMatrix(kept_rows, 0, data.getColumnDimension()-1), indicesByAttributes, temporalSignifier);
		// Both results share this database's mask set and map, so changing either one affects all
		// of them.
		result[0].setMask(getMask());
		result[1] = new BayesDatabase(data.getMatrix(split_rows, 0, data.getColumnDimension()-1), indicesByAttributes, temporalSignifier);	
		result[1].setMask(getMask());
		
		return result;
	}
	
	/**
	 * used to add in artificial weightings on data for the purpose of training when
	 * correct evidence is under-represented
	 * @param attribute
	 * @param percent
	 * @param threshold
	 * @param lessThan
	 * @return
	 */
	public BayesDatabase undersample(String attribute, double percent, double threshold, boolean lessThan) {
		// Rows on the lessThan side of threshold are candidates and are thinned to a fraction
		// percent of their count. All other rows are kept.
		if(percent < 0 || percent > 1)
			throw new IllegalArgumentException("Bad percentage given to undersample: " + percent);
		
		int index = getAttributeIndex(attribute);
		
		// the count of all entries in violation of the threshold
		// used to determine the total number to keep
		int labelSize = 0;
		
		// all guaranteed inclusions
		ArrayList<Integer> keep = new ArrayList<Integer>();
		// all entries which may be included
		ArrayList<Integer> possible = new ArrayList<Integer>();
		
		// index is a masked-view index, which matches the masked row returned by
		// getRecord(i).getMatrix().
		for(int i = 0; i < getNumberOfSamples(); i++) {
			Matrix row = getRecord(i).getMatrix();
			if(row.get(0, index) < threshold) {
				if(lessThan) {
					possible.add(i);
				}
				else keep.add(i);
			}
			else {
				if(lessThan) {
					keep.add(i);
				}
				else possible.add(i);
			}
		}
		
		labelSize = possible.size();
		
		System.out.println("keep:"+keep.size()+" potential:"+possible.size());
		// Leaves floor(candidates * percent) rows. For example, 10 candidates at 0.35 leave 3.
		while(possible.size() > labelSize*percent)
			possible.remove(GeneralUtilities.rand.nextInt(possible.size()));
		
		// Kept rows come first and surviving candidates after, so the result is not in original
		// row order.
		keep.addAll(possible);
		
		int[] keepArray = new int[keep.size()];
		
		for(int i = 0; i < keep.size(); i++)
			keepArray[i] = keep.get(i);
		
		Matrix sampled = data.getMatrix(keepArray, 0, data.getColumnDimension()-1);
		
		BayesDatabase result = new BayesDatabase(sampled, indicesByAttributes, temporalSignifier);
		result.setMask(getMask());
		
		return result;
	}
	
	/**
	 * gets a matrix copy of the unmasked data in the database
	 * @return a Matrix with every unmasked value in the database
	 */
	public Matrix getMatrix() {
		// Works on a copy, so callers cannot alter data through the result. Unmasked columns come
		// out in raw index order.
		Matrix result = new Matrix(data.getArrayCopy());
		int[] kept = new int[getNumberOfAttributes()];
		// index used to place non-skipped values into a new array
		int index = 0;
		// if there is no mask, this loop runs with no skips and the result will be the same as the original
		// if there is a mask, this loop copies all elements that are not masked
		for(int i =0; i < indicesByAttributes.size(); i++) {
			if(!getMask().contains(i)) {
				kept[index] = i;
				index++;
			}
		}
		
		result = result.getMatrix(0, this.getNumberOfSamples()-1, kept);
		return result;
	}
	
	/**
	 * returns the number of attributes in one record
	 * @return
	 */
	public int getNumberOfAttributes() {
		// A null mask counts as no hidden columns here.
		if(getMask() != null)
			return (data.getColumnDimension()-getMask().size());
		else return data.getColumnDimension();
	}
	
	/**
	 * finds the matrix index for the given attribute
	 * @param name
	 * @return
	 */
	public int getAttributeIndex(String name) {
		// Translates a raw index into the masked view by subtracting the hidden columns below it.
		// For example, raw 5 with mask {1,3,7} gives 3. An unknown name unboxes null and throws
		// NullPointerException.
		int result = indicesByAttributes.get(name);
		int skipped = 0;
		for(Integer value : getMask())
			if(value < result)
				skipped++;
		
		return result - skipped;
	}
	
	/**
	 * generate a database that contains only the node in the parameter
	 * @param node
	 * @return
	 */
	public BayesDatabase getSubsetDatabase(BayesianNode node) {
		ArrayList<String> nodes = new ArrayList<String>();
		nodes.add(node.getAttributeName());
		return getSubsetDatabaseStrings(nodes);	
	}
	
	/**
	 * a convenience function overloading the getSubsetDatabaseStrings(ArrayList<String>) function
	 * @param nodes
	 * @return
	 */
	public BayesDatabase getSubsetDatabase(ArrayList<? extends BayesianNode> nodes) {
		ArrayList<String> names = new ArrayList<String>(nodes.size());
		for(BayesianNode node : nodes)
			names.add(node.getAttributeName());
		
		return getSubsetDatabaseStrings(names);
	}
	
	/**
	 * again, a convenience function overloading the getSubsetDatabase(ArrayList<BayesianNode>) function
	 * @param node
	 * @return
	 */
	public BayesDatabase getSubsetDatabase(String node) {
		ArrayList<String> nodes = new ArrayList<String>();
		nodes.add(node);
		return getSubsetDatabaseStrings(nodes);	
	}
	
	/**
	 * generate a database that contains only the nodes in the parameter
	 * @param nodes
	 * @return
	 */
	public BayesDatabase getSubsetDatabaseStrings(ArrayList<String> nodes) {
		// Names that are already masked are rejected as well as names that are missing.
		if(!verifyStringList(nodes)) {
			throw new IllegalArgumentException("List passed to getSubsetDatabase contains " +
					"nodes not in the database! Given: "+nodes);
		}
		
		// Starts from a new set so this database's mask is left untouched.
		HashSet<Integer> newMask = new HashSet<Integer>();
		newMask.addAll(getMask());

		for(String key : indicesByAttributes.keySet()) {
			if(!nodes.contains(key)) {
				newMask.add(indicesByAttributes.get(key));
			}
		}

		// The subset shares this matrix; only the mask differs.
		BayesDatabase result = new BayesDatabase(data, indicesByAttributes, temporalSignifier);

		result.setMask(newMask);
		
		return result;
	}

	/**
	 * get (estimated) mean vector for the data
	 * @return
	 */
	public Matrix getMeanVector() {
		if(mean != null)
			return mean;
		
		computeMean();

		return mean;
	}
	
	private void computeMean() {
		// Divides by the row count, so an empty database yields NaN means.
		double[][] meanArray = new double[1][data.getColumnDimension()-getMask().size()];
		int index = 0;
		for(int i = 0; i < data.getColumnDimension(); i++) {
			if(!getMask().contains(i)) {
				double sum = 0;
				for(int j = 0; j < data.getRowDimension(); j++) {
					sum += data.get(j, i);
				}
				sum /= data.getRowDimension();
				meanArray[0][index] = sum;
				index++;
			}
		}

		mean = new Matrix(meanArray);
	}
	
	/**
	 * get the sum of squared errors (scatter matrix) for the data (d x d, where d is the dimension
	 * of the vectors)
	 * @return
	 */
	public Matrix getSumSquaredError() {
		if(sumSquaredError != null)
			return sumSquaredError;
		
		computeSumSquaredError();
		
		return sumSquaredError;
	}
	
	private void computeSumSquaredError() {
		// Uses getMeanVector so an already cached mean is reused.
		mean = getMeanVector();
		
		sumSquaredError = new Matrix(getNumberOfAttributes(), getNumberOfAttributes());
		
		// sum up all the individual covariances
		for(int i = 0; i < data.getRowDimension(); i++) {
			// Each row is 1 x d, so transpose times row is d x d. The sum is the scatter matrix,
			// not divided by the sample count.
			Matrix row = getRecord(i).getMatrix();
			// take each relative to the mean
			row = row.minus(mean);
			// compute and add the covariance
			Matrix covariance = row.transpose().times(row);
			sumSquaredError = sumSquaredError.plus(covariance);
		}
	}
	
	/**
	 * extracts a subset database with only the requested record included from this database
	 * @param index the row to pull
	 * @return
	 */
	public BayesDatabase getRecord(int index) {
		// A one-row database over all raw columns that shares this mask and map, so getMatrix on
		// it returns the masked row.
		BayesDatabase result = new BayesDatabase(data.getMatrix(index, index, 0, data.getColumnDimension()-1), indicesByAttributes);
		result.setMask(getMask());
		
		return result;
	}
	
	public ArrayList<String> getAttributes() {
		// Returns names ordered by raw column index, skipping masked ones.
		ArrayList<String> attr = new ArrayList<String>(indicesByAttributes.keySet());
		ArrayList<String> sorted = new ArrayList<String>();
		
		for(int i = 0; i < attr.size(); i++) {
			if(!getMask().contains(i)) {
				for(int j = 0; j< attr.size(); j++) {
					if(indicesByAttributes.get(attr.get(j)) == i) {
						sorted.add(attr.get(j));
						break;
					}
				}
			}				
		}
		
		return sorted;
	}
	
	public int[] getAttributeIndices(ArrayList<? extends BayesianNode> nodes) {
		ArrayList<String> names = new ArrayList<String>(nodes.size());
		for(int i = 0; i < nodes.size(); i++)
			names.add(nodes.get(i).getAttributeName());
		
		return getAttributeIndicesString(names);
	}
	
	/**
	 * returns the indices, in the masked database, for the attribute names passed as a list
	 * @param names an array list of attribute names
	 * @return the indices of the passed attributes
	 */
	public int[] getAttributeIndicesString(ArrayList<String> names) {
		int[] indices = new int[names.size()];
		int index = 0;
		for(String node : names) {
			indices[index] = getAttributeIndex(node);
			index++;
		}
		
		return indices;
	}
	
	/**
	 * orders a given set of node names
	 * rather than repeating the logic of ordnodes on an array of BayesianNodes, we just create an array
	 * of dummy nodes with the appropriate names and order those.
	 * @param nodes an array list of nodes to order
	 * @return a new array-list of nodes with the same nodes, however set in numerical order
	 * matching their order in the database
	 */
	public ArrayList<String> orderStrings(ArrayList<String> nodes) {
		// Only the names of the placeholder nodes are used for ordering.
		ArrayList<String> result = new ArrayList<String>(nodes.size());
				
		// create a set of dummy nodes
		ArrayList<BayesianNode> sorted = new ArrayList<BayesianNode>(nodes.size());
		for(String name : nodes)
			sorted.add(new GaussianNode(name, 0));
		
		sorted = orderNodes(sorted);
				
		for(BayesianNode node: sorted)
			result.add(node.getAttributeName());
		
		return result;
	}
	
	/**
	 * orders a given set of nodes
	 * @param nodes an array list of nodes to order
	 * @return a new array-list of nodes with the same nodes, however set in numerical order 
	 * matching their order in the database
	 */
	public ArrayList<BayesianNode> orderNodes(ArrayList<? extends BayesianNode> nodes) {
		if(!verifyNodeList(nodes)) {
			throw new IllegalArgumentException("List passed to orderNodes contains " +
					"nodes not in the database! Given: "+nodes);
		}
		
		ArrayList<BayesianNode> result = new ArrayList<BayesianNode>();
		ArrayList<BayesianNode> nodeCopy = new ArrayList<BayesianNode>(nodes);
		
		// Selection by lowest raw index. Duplicate names each appear once per occurrence, because
		// only the first match is removed per pass.
		while(!nodeCopy.isEmpty()) {
			int lowestIndex = -1;
			BayesianNode bestNode = null;
			int index = -1;
			for(BayesianNode node : nodeCopy) {
				index = indicesByAttributes.get(node.getAttributeName());
				if(index < lowestIndex || lowestIndex == -1) {
					lowestIndex = index;
					bestNode = node;
				}
			}
			result.add(bestNode);

			for(int i = 0; i < nodeCopy.size(); i++)
				if(nodeCopy.get(i).getAttributeName().equals(bestNode.getAttributeName())) {
					nodeCopy.remove(i);
					break;
				}
		}
		return result;
	}
	
	public int getNumberOfSamples() {
		return data.getRowDimension();
	}
	
	/**
	 * ensures that all nodes in a list of bayesian nodes exist
	 * in the database and that they have not been masked out
	 * @param nodes
	 * @return
	 */
	private boolean verifyStringList(ArrayList<String> nodes) {
		for(String node : nodes) {
			if(!indicesByAttributes.containsKey(node)) {
				return false;
			}
			if(getMask().contains(indicesByAttributes.get(node))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * ensures that all nodes in a list of bayesian nodes exist
	 * in the database and that they have not been masked out
	 * @param nodes
	 * @return
	 */
	private boolean verifyNodeList(ArrayList<? extends BayesianNode> nodes) {
		for(BayesianNode node : nodes) {
			if(!indicesByAttributes.containsKey(node.getAttributeName())) {
				return false;
			}
			if(getMask().contains(indicesByAttributes.get(node.getAttributeName()))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * ensures that the list of attributes is internally consistent
	 * @return true if the passed array list is consistent with a complete set of attributes
	 * for an example
	 */
	private boolean verifyAttributeConsistency() {
		// if the database is empty (only has names of relevant attributes) we return
		// true always
		if(data.getRowDimension() == 0) {
			return true;
		}
		
		// Called only right after the mask is reset to empty, so names must map one-to-one onto
		// columns 0..cols-1.
		Set<Integer> expectedSet = new HashSet<Integer>();
		
		for(int i = 0; i < data.getColumnDimension(); i++) {
			expectedSet.add(i);
		}
		
		if(indicesByAttributes.keySet().size()-getMask().size() != data.getColumnDimension())
			return false;
		
		for(String key : indicesByAttributes.keySet()) {
			if(!getMask().contains(key)) {
				if(expectedSet.contains(indicesByAttributes.get(key)))
					expectedSet.remove(indicesByAttributes.get(key));
			}
		}
		
		if(expectedSet.size() != getMask().size())
			return false;
		
		return true;
	}
	
	/**
	 * The first line is the header. Headers matching an ignore entry, case-insensitively, are
	 * dropped and the remaining columns are renumbered. "no" and "?" read as 0, "yes" as 1, and
	 * anything else goes through Double.parseDouble.
	 */
	public static BayesDatabase fromCSV(String filename, char split, String[] ignore) throws IOException {
		if(ignore == null)
			ignore = new String[0];

		CSVReader reader = new CSVReader(new FileReader(filename), split);
		
		// contains relevant attribute values, and the data
		HashMap<String, Integer> indexMap = new HashMap<String, Integer>();
		
		HashMap<Integer, Integer> trueToSkipped = new HashMap<Integer, Integer>();
		
		ArrayList<Integer> skipped = new ArrayList<Integer>();
		
		ArrayList<double[]> values = new ArrayList<double[]>();
		
		try {
			String[] nextLine = reader.readNext();
			int mapIndex = 0;
			// populate the hashmap and skipped array list
			for(int j = 0; j < nextLine.length; j++) {
				boolean use = true;
				for(String ignored : ignore) {
					if(nextLine[j].equalsIgnoreCase(ignored)) {
						use = false;
						skipped.add(j);
					}
				}

				if(use) {
					indexMap.put(nextLine[j], mapIndex);
					// Maps a file column to its matrix column. For example, header a,id,b with id
					// ignored gives {0->0, 2->1}.
					trueToSkipped.put(j, mapIndex);
					mapIndex++;
				}
			}
		
			while((nextLine = reader.readNext()) != null) {
				double[] temp = new double[mapIndex];
				// A row shorter than the header leaves its missing values at 0. A row longer than the
				// header finds no mapping and fails on unboxing.
				for(int i = 0; i < nextLine.length; i++) {
					if(!skipped.contains(i)) {
						if(nextLine[i].equalsIgnoreCase("no")) {
							temp[trueToSkipped.get(i)] = 0;
						}
						else if(nextLine[i].equalsIgnoreCase("yes")) {
							temp[trueToSkipped.get(i)] = 1;
						}
						else if(nextLine[i].equals("?")) {
							temp[trueToSkipped.get(i)] = 0;
						}
						else {
							temp[trueToSkipped.get(i)] = Double.parseDouble(nextLine[i]);
						}
					}				
				}
				values.add(temp);
			}
		}
		finally {
			reader.close();
		}
		// At least one data row is required; a header-only file throws here.
		double[][] arrayVals = new double[values.size()][values.get(0).length];
		for(int i = 0; i < values.size(); i++)
			arrayVals[i] = values.get(i);
		
		Matrix valueMatrix = new Matrix(arrayVals);
		
		return new BayesDatabase(valueMatrix, indexMap);
	}
	
	//***************************************
	//*** Functions for Creating a Bagged  ***
	//***************************************
	// A bag= set of sub-samples of the database, such that
	// each subsample is constructed from a random selection
	// (with replacement) of n entries from the database.
	public BaggedDatabase getBaggedDatabase() {
		// get the 1-sized bagged database
		return getBaggedDatabase(1.0);
	}
	
	/**
	 * get a random subsample, without replacement, of this database with the given size
	 * @param size fraction of the samples to include
	 * @return
	 */
	public BayesDatabase getSubsampledDatabase(double size) {
		// Draws without replacement until count reaches ceil(size * samples). size must not exceed
		// 1, or the loop never ends.
		boolean[] indices = new boolean[getNumberOfSamples()];
		for(int i = 0; i < getNumberOfSamples(); i++)
			indices[i] = false;
		
		int count = 0;
		// For example, 10 samples at 0.25 stop once count reaches 3.
		while(count < size*getNumberOfSamples()) {
			int next = GeneralUtilities.rand.nextInt(getNumberOfSamples());
			if(!indices[next]) {
				count++;
				indices[next] = true;
			}
		}
	
		// Filled from the back, so rows end up in descending index order.
		int[] rows = new int[count];
		for(int i = 0; i < getNumberOfSamples(); i++)
			if(indices[i]) {
				rows[count-1] = i;
				count--;
			}
		
		BayesDatabase subData = new BayesDatabase(data.getMatrix(rows, 0, data.getColumnDimension()-1), indicesByAttributes, temporalSignifier);
		subData.setMask(getMask());
		
		return subData;
	}
	
	/**
	 * Draws (int)(samples * sizeOfBag) row indices with replacement. Rows never drawn form the
	 * out-of-bag database.
	 */
	public BaggedDatabase getBaggedDatabase(double sizeOfBag) {
		BaggedDatabase bag = new BaggedDatabase();
		int[] indices = new int[(int)(getNumberOfSamples()*sizeOfBag)];
		int outCount = getNumberOfSamples();
		
		boolean[] outOfBag = new boolean[getNumberOfSamples()];
		
		for(int i = 0; i < getNumberOfSamples(); i++)
			outOfBag[i] = true;
		
		for(int i = 0; i < (int)(getNumberOfSamples()*sizeOfBag); i++) {
			
			// For example, with 5 samples, draws {0,2,2,4,0} leave rows 1 and 3 out of bag.
			indices[i] = GeneralUtilities.rand.nextInt(getNumberOfSamples());
			
			if(outOfBag[indices[i]]) {
				outOfBag[indices[i]] = false;
				outCount--;
			}
		}

		double[][] bagged = new double[(int)(getNumberOfSamples()*sizeOfBag)][getNumberOfAttributes()];
		double[][] missed = new double[outCount][getNumberOfAttributes()];
		
		for(int i = 0; i < bagged.length; i++)
			bagged[i] = getUnmaskedRecord(indices[i]).getMatrix().getArray()[0];
		for(int i = 0; i < getNumberOfSamples(); i++) {
			// outCount is reused as a countdown, so out-of-bag rows are stored in descending index
			// order.
			if(outOfBag[i]) {
				outCount--;
				missed[outCount] = getUnmaskedRecord(i).getMatrix().getArray()[0];
			}
		}

		bag.in = new BayesDatabase(new Matrix(bagged), indicesByAttributes, temporalSignifier);
		bag.in.setMask(getMask());
		
		// Jama cannot build a Matrix from an array with no rows, so an empty out-of-bag set is
		// built with an explicit row and column count.
		if(missed.length > 0)
			bag.out = new BayesDatabase(new Matrix(missed), indicesByAttributes, temporalSignifier);
		else
			bag.out = new BayesDatabase(new Matrix(0, data.getColumnDimension()), indicesByAttributes, temporalSignifier);
		
		bag.out.setMask(getMask());
		
		
		return bag;
	}
	
	/**
	 * Uses the constructor's empty mask, so the row carries every raw column.
	 */
	private BayesDatabase getUnmaskedRecord(int i) {
		return new BayesDatabase(data.getMatrix(i, i,
				0, data.getColumnDimension()-1), indicesByAttributes);
	}
	
	@Override
	public String toString() {
		String outstr = "Attributes: "+getAttributeString();
		
		outstr+="\n";
		
		for(int i = 0; i < getNumberOfSamples(); i++) {
			outstr +="Record "+i+": "+ getRecordString(i);
			if(i < getNumberOfSamples()-1)
				outstr+="\n";

		}
		
		return outstr;
	}
	
	/**
	 * Format is the attribute names, a colon, then records separated by semicolons.
	 */
	public String toFlattenedString() {
		String outstr = getAttributeString();
		
		outstr +=":";
		
		for(int i = 0; i < getNumberOfSamples(); i++) {
			outstr += getRecordString(i);
			if(i < getNumberOfSamples()-1)
				outstr += ";";
		}
		
		return outstr;
	}
	
	/**
	 * Masked columns are left out of the record string.
	 */
	public String getRecordString(int i) {
		String outstr = "";
		
		for(int j = 0; j < data.getColumnDimension(); j++) {
			if(!getMask().contains(j)) {
				outstr+=data.get(i,j);
				if(j < data.getColumnDimension()-1)
					outstr +=",";
			}
		}
		
		return outstr;
	}
	
	public String getAttributeString() {
		String outstr = "";
		
		for(int i = 0; i < data.getColumnDimension(); i++) {
			if(!getMask().contains(i)) {
				for(String key : indicesByAttributes.keySet()) {
					if(indicesByAttributes.get(key) == i) {
						outstr+=key;
					}
				}
				if(i < getNumberOfAttributes()-1)
					outstr+=",";
			}
		}
		return outstr;
	}

	/**
	 * The signifier comes before the split char, unlike in the three-argument overload. It is set
	 * after loading.
	 */
	public static BayesDatabase fromCSV(String path, char signifier, char split,
			String[] ignore) throws IOException {
		
		BayesDatabase result = BayesDatabase.fromCSV(path, split, ignore);
		result.temporalSignifier = signifier;
		return result;
	}

	/**
	 * A path that is not a directory is loaded as a single file.
	 */
	public static BayesDatabase fromDirectory(String path, char signifier,
			char split, String[] ignore) throws IOException {
		BayesDatabase data;
		
		File folder = new File(path);
		File[] files;
		if(folder.isDirectory())
			files = folder.listFiles(new FileFilter() {
												@Override
												public boolean accept(File pathname) {
													return pathname.getName().endsWith(".csv");
												}
							  });
		// if path doesn't lead to a valid directory and is instead a file, just load that file
		else {
			files = new File[1];
			files[0] = folder;
		}
		
		int index = 0;
		try {
			// An empty directory fails here with ArrayIndexOutOfBoundsException, which neither
			// catch handles.
			data = BayesDatabase.fromCSV(files[index].getPath(), signifier, split, ignore);

			// the first file is already loaded, merge in the rest
			for(index = 1; index < files.length; index++) {
				System.out.println(index);
				BayesDatabase temp = BayesDatabase.fromCSV(files[index].getPath(), signifier, split, ignore);
				
				// Each merge copies all rows gathered so far, and every file must yield the same
				// attribute map.
				data = new BayesDatabase(data, temp);
			}
		}
		// in case of an exception, print the file being applied
		// so we can see if something is wrong with them.
		catch(IOException e) {
			// IOException is reported with the offending file, and null is returned instead of a
			// database.
			e.printStackTrace();
			System.err.println("files were: ");
			System.err.println(files[index]);
			if(index > 0)
				System.err.println(files[index-1]);
			return null;
		}
		catch(IllegalArgumentException e) {
			e.printStackTrace();
			System.err.println("files were: ");
			System.err.println(files[index]);
			if(index > 0)
				System.err.println(files[index-1]);
			// Attribute mismatches are reported and then rethrown to the caller.
			throw e;
		}
		return data;		
	}

	/**
	 * Stores the given set itself, so later changes to it change what this database hides.
	 */
	public void setMask(HashSet<Integer> mask) {
		this.mask = mask;
	}

	public HashSet<Integer> getMask() {
		return mask;
	}
}
