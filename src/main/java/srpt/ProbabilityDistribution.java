package srpt;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds a probability distribution - for STR-trees this is only useful for keeping the distribution
 * of classes that a node has.
 *
 */
public class ProbabilityDistribution implements Serializable {

	private static final long serialVersionUID = 2843513542694510129L;

	// The actual probabilities
	double[] probabilities;

    // counts of the different classes
    int[] counts;

    // the labels
	String[] labels;

    /**
     * Creates an empty distribution over the given class labels
     *
     * @param size of the distribution (i.e. number of different labels)
     * @param classLabels array list 
     */
    public ProbabilityDistribution(int size, ArrayList<String> classLabels){
        // classLabels must hold at least size entries. The three arrays are index-aligned with the
        // schema's class label order.
        probabilities = new double[size];
        counts = new int[size];
        labels = new String[size];
        for( int i = 0 ; i < size ; i++ ){
            labels[i] = classLabels.get(i);
        }
    }

    /**
     * Accessor
     *
     * @return the probabilities of the distribution
     */
    public double[] getClassProbabilities(){
        return probabilities;
    }

    /**
     * Increment the count for one of the classes 
     *                            
     * @param index   counters are indexed progressively 0, 1, 2, n-1.  See SchemaGraph               
     */
    public void incrementClassCount(int index){
        // An index outside 0..size-1 throws ArrayIndexOutOfBoundsException. Probabilities do not
        // follow counts until computeProbabilities is called again.
        counts[index]++;
    }

    /**
     * Sets the probabilities based on counts
     */
    public void computeProbabilities(){
        // compute total count
        int total = 0;
        for( int i = 0 ; i < counts.length ; i++ ){
            total += counts[i];
        }

        // compute probabilities based on total
        for( int i = 0 ; i < counts.length ; i++){
            // Example: counts {3, 1} give {0.75, 0.25}. With no counts at all, every probability
            // becomes 0 rather than NaN.
            if( total != 0 ) {
                // avoid divide by zeros
                probabilities[i] = ((double) counts[i]) / ((double) total);
            } else {
                // what to do if we're creating an empty node?
                probabilities[i] = 0;
            }
        }
    }

    /**
     * Overitten for better printing
     * 
     * @return the string
     */
    @Override
    public String toString(){
        String str = "Probability distribution: ";
        for( int i = 0 ; i < probabilities.length ; i++ ){
            // Each probability is printed with two decimals after its label.
            str = str.concat(String.format("%s = %1.2f ",labels[i],probabilities[i]));
        }
        return str;
    }

    /**
     * Necessary for getting a prediction for a graph
     * 
     * @return the majority class label (as string)
     */
    public String getMajorityClass(){
        // find the maximum probability
        double maxProb = 0.0;
        int maxProbIndex = 0;
        // The strict comparison keeps the first index on ties, and an all-zero distribution
        // returns labels[0].
        for( int i = 0 ; i < probabilities.length ; i++ ){
            if( probabilities[i] > maxProb ){
                maxProb = probabilities[i];
                maxProbIndex = i;
            }
        }
        if( maxProbIndex == -1 ) {
            System.err.println("Error: probabilities are "+this.toString());
        }
        return labels[maxProbIndex];
    }

}
