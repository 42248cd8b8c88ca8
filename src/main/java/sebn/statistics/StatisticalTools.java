package sebn.statistics;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import sebn.BayesDatabase;

/**
 * setDatabase must run before any caching method, because the cache maps are null until then.
 */
public abstract class StatisticalTools {
	/**
	 * caches subsets which have been computed so far
	 */
	protected HashMap<String, Matrix> subsets;

	/**
	 * map from parents to matrix with no constant
	 */
	protected HashMap<ArrayList<String>, Matrix> multiSubsets;

	/**
	 * data in which to search
	 */
	protected BayesDatabase data;

	/**
	 * Subclasses with extra caches override this method and setDatabase together, so that all
	 * caches are reset at the same moment.
	 */
	public void clearCache() {
		this.subsets.clear();
		this.multiSubsets.clear();
	}

	public void setDatabase(BayesDatabase data) {
		this.data = data;
		// Fresh maps make sure that matrices from a previous database are never returned.
		this.subsets = new HashMap<String, Matrix>();
		this.multiSubsets = new HashMap<ArrayList<String>, Matrix>();
	}

	/**
	 * standard method for getting data from a subset; handles caching. Should
	 * work transparently.
	 * 
	 * @param attr
	 * @return
	 */
	protected final Matrix getSubset(String attr) {
		// A matrix is fetched from the database at most once per attribute until the cache is
		// cleared or the database is replaced.
		if (!this.subsets.containsKey(attr)) {
			subsets.put(attr, data.getSubsetDatabase(attr).getMatrix());
		}
		return this.subsets.get(attr);
	}

	/**
	 * Like getSubset(String) but for a list of parents. Also caches, though the
	 * algorithm is not as efficient for caching.
	 * 
	 * @param attr
	 * @return
	 */
	protected final Matrix getSubset(ArrayList<String> attr) {
		// Keyed by an ordered list, so a permutation of the same attributes is fetched and stored
		// separately.
		if (!this.multiSubsets.containsKey(attr)) {
			multiSubsets.put(attr,
					data.getSubsetDatabaseStrings(attr).getMatrix());
		}
		return this.multiSubsets.get(attr);
	}

	/**
	 * get the maximum order of conditional independence that can be reliably
	 * tested using the given confidence level and beta.
	 * 
	 * @param alpha
	 * @param beta
	 * @return
	 */
	public abstract int getMaxDOF(double alpha, double beta,
			double effectSize, BayesDatabase data);

	public abstract boolean conditionalDependenceTest(String x, String y,
			HashSet<String> conditioningSet, double alpha, BayesDatabase database);

	/**
	 * Return the degrees of freedom of the statistic used for cond.
	 * independence testing prescribed by this algorithm
	 * 
	 * @param n
	 *            order of the cond. independence test
	 * @param alpha
	 * @return
	 */
	public abstract int getDOF(int n, double alpha, BayesDatabase data);

	public abstract double associationScore(String x, String y,
			HashSet<String> conditioningSet, BayesDatabase database);

}
