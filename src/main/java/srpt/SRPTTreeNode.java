package srpt;

import java.io.Serializable;

import srpt.distinction.Distinction;

import stdata.Data;
import stdata.STGraphInterface;
import stdata.schema.SchemaGraph;

/**
 * Represents a node of the STR tree.
 */

public class SRPTTreeNode implements Serializable {
	
	private static final long serialVersionUID = 952280270308910350L;
	
	// Distinction held by a non-leaf node
	Distinction distinction;
	
	// Probability distribution for this node
	ProbabilityDistribution probabilities;

    // indicates if this node is a leaf
    boolean isLeaf;

	// constructor for leaf node
	public SRPTTreeNode( SchemaGraph schema, Data data ){
	    // A leaf keeps no distinction. Its probabilities come from label counts at the schema's
	    // indices, and empty data gives all zeros.
	    isLeaf = true;

        probabilities = new ProbabilityDistribution(schema.getNumClassLabels(),
                schema.getClassLabels());
        for( STGraphInterface graph : data.getGraphs() ) {
            int index = schema.getClassLabelIndex(graph.getLabel());
            probabilities.incrementClassCount(index);
        }
	    probabilities.computeProbabilities();
	}
	
	
	/**
	 * Constructor for an node with a distinction
	 * @param d Distinction to be held in this node
	 */
	public SRPTTreeNode(Distinction d) {
		// An internal node keeps no probabilities, so getMajorityClass and getProbabilities are
		// only usable on leaves.
		distinction = d;
        isLeaf = false;
	}
	
	public boolean isLeaf() {
		return isLeaf;
	}
	
	public ProbabilityDistribution getProbabilities() {
		return probabilities;
	}
	
	public String getMajorityClass() {
		return probabilities.getMajorityClass();
	}
	
	public Distinction getDistinction() {
		return distinction;
	}
		
	@Override
	public String toString( )
	{
		// Each kind of node prints the only field its constructor sets.
		if( isLeaf )
	        // create string from distribution if a leaf
	        return probabilities.toString();
		else
		{
	        // create string from distinction if not a leaf
	        return distinction.toString();
		}
	}

	
}
