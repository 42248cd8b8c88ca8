package srpt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;

import javax.swing.tree.DefaultMutableTreeNode;

import srpt.distinction.Distinction;
import srpt.distinction.DistinctionGenerator;
import srpt.distinction.DistinctionType;

import stdata.Data;
import stdata.DuplicateItemException;
import stdata.STGraphInterface;
import stdata.schema.SchemaGraph;

import utilities.ContingencyTable;
import utilities.GeneralUtilities;
import utilities.IncorrectLabelCountException;
import utilities.Statistics;
import utilities.StatisticsException;
import utilities.TooLittleDataException;

/**
 * Spatio-Relational Probability Tree Class
 *
 */

public class SRPT implements Serializable{

	private static final long serialVersionUID = -6196033986464637777L;
	// Root and way to traverse the tree
	DefaultMutableTreeNode root;

	// how many samples to consider at each iteration
	int numSamples;

    // which distinctions to create during sampling
    DistinctionType[] allowedDistinctions;

    // random number generator
    Random random;
    
    // maximum p-value allowed for a split
    double pValue;
    
    // Max Tree Depth
    int maxDepth;

	/**
	 * Until the setters run, numSamples, maxDepth and pValue stay 0 and allowedDistinctions stays
	 * null.
	 */
	public SRPT() {
		// Initially null.
		root = null;
        random = new Random();
	}
	
	/**
	 * This constructor also leaves root null. A seeded Random here makes growth repeatable.
	 */
	public SRPT(Random r){
	    random = r;
	}

	public void setNumSamples( int s ){
	    numSamples = s ;
	}
	
	public void setpValue (double p) {
		pValue = p;
	}
	
	public void setMaxDepth (int d){
		maxDepth = d;
	}
	
	/**
	 * p' = 1 - (1 - p)^(1/n). Example: p 0.05 with 100 samples gives about 0.000513. Call it after
	 * setpValue and setNumSamples; each further call shrinks the value again.
	 */
	public void bonferroniAdjustP() {
		// Adjust P Value for the number of samples
		pValue = (1.0 - Math.pow((1. - pValue),(1.0/(double)numSamples)));
		System.out.println("New adjusted p-value is "+pValue);
	}
		
	public Random getRandom(){
	    return random;
	}
	
	public void setRandomSeed( long seed ){
        random.setSeed(seed);
    }
	
	/**
	 * Names match ignoring case. An unknown name prints a message and leaves allowedDistinctions
	 * as it was.
	 */
	public void setAllowedDistinctions( String set ){
        if( set.equalsIgnoreCase("all") ){
            allowedDistinctions = DistinctionType.values();
        } else if( set.equalsIgnoreCase("nontemporal") ){
            allowedDistinctions = new DistinctionType[]{
                DistinctionType.Exists,
                DistinctionType.ArrayAttribute,
                DistinctionType.ScalarAttribute,
                DistinctionType.ScalarFieldAttribute,
                DistinctionType.Count,
            };
        } else if( set.equalsIgnoreCase("base") ){
            allowedDistinctions = new DistinctionType[]{
                    DistinctionType.Exists,
                    DistinctionType.TemporalExists,
                    DistinctionType.ArrayAttribute,
                    DistinctionType.ArrayPartialDerivative,
                    DistinctionType.ArrayTemporalDuration,
                    DistinctionType.ArrayShapelet,
                    DistinctionType.ScalarAttribute,
                    DistinctionType.ScalarFieldAttribute,
                    DistinctionType.ScalarFieldGradient,
                    DistinctionType.VectorFieldDivergence,
                    DistinctionType.VectorFieldDeformation,
                    DistinctionType.VectorFieldVorticity,
            };
        }
        else if( set.equalsIgnoreCase("nonvector") ){
            allowedDistinctions = new DistinctionType[]{
                    DistinctionType.Exists,
                    DistinctionType.TemporalExists,
                    DistinctionType.ArrayAttribute,
                    DistinctionType.ArrayPartialDerivative,
                    DistinctionType.ArrayTemporalDuration,
                    DistinctionType.ArrayShapelet,
                    DistinctionType.ScalarAttribute,
                    DistinctionType.ScalarFieldAttribute,
                    DistinctionType.ScalarFieldGradient,
                    DistinctionType.Count,
            };
        }
        else if( set.equalsIgnoreCase("nonfield") ){
            allowedDistinctions = new DistinctionType[]{
                    DistinctionType.Exists,
                    DistinctionType.TemporalExists,
                    DistinctionType.ArrayAttribute,
                    DistinctionType.ArrayPartialDerivative,
                    DistinctionType.ArrayTemporalDuration,
                    DistinctionType.ArrayShapelet,
                    DistinctionType.ScalarAttribute,
                    DistinctionType.Count,
            };
        }
        else if( set.equalsIgnoreCase("test") ){
            allowedDistinctions = new DistinctionType[]{
                    DistinctionType.Exists,
                    DistinctionType.TemporalExists,
                    DistinctionType.ArrayAttribute,
                    DistinctionType.ArrayPartialDerivative,
                    DistinctionType.ArrayTemporalDuration,
                    DistinctionType.ArrayShapelet,
                    DistinctionType.ScalarAttribute,
                    DistinctionType.ScalarFieldAttribute,
                    DistinctionType.ScalarFieldGradient,
                    DistinctionType.VectorFieldDivergence,
                    DistinctionType.VectorFieldDeformation,
                    DistinctionType.VectorFieldVorticity,
                    DistinctionType.Count,
            };
        } else {
            System.err.println("Distinction subset "+set+" is not yet implemented!");
            System.exit(-1);
        }
    }

    /**
     *  Grows a tree from training data and stores it as the root
     * @param trainingData Training data
     */
	public void grow(Data trainingData) {
		// growRecursive returns null when the root already meets a stopping rule, such as 20 or
		// fewer graphs or maxDepth of 0 or less.
		root = growRecursive( trainingData.getSchema(), trainingData, 0 );
		if( root == null ) {
		    // stopped before any split - the root is a single probability node
		    root = new DefaultMutableTreeNode( new SRPTTreeNode( trainingData.getSchema(), trainingData ) );
		}
	}

    /**
     * Generates a tree recursively
     * @param schema Schema graph of the data
     * @param trainingData Training data
     * @param depth Current depth of the tree
     * @return Tree node to be added
     */
	private DefaultMutableTreeNode growRecursive( SchemaGraph schema, Data trainingData, int depth ) {
		Distinction bestDistinction = null;
        DistinctionGenerator distinctionGenerator = new DistinctionGenerator(schema, allowedDistinctions);
        // A distinction is chosen only if its chi value beats this starting score and its p is at
        // or below pValue.
        double bestScore = Double.MIN_VALUE;
		DefaultMutableTreeNode newNode = null;
		ArrayList<Data> bestSplit = null;

        // TODO: Figure out a better way to choose max leaf size stopping criterion?
        // This is a "small leaf" problem
        if( trainingData.getGraphs().size() <= 20){
            return null;
        }

        if (depth >= maxDepth)
            return null;
		
		int numValid = 0;
        // Only valid distinctions count toward numSamples. Invalid ones are redrawn with no limit,
        // so the loop ends only after numSamples valid draws.
        while( numValid < numSamples ){
            Distinction distinction = distinctionGenerator.getRandomDistinction( schema, trainingData, random );

            if( !distinction.isValid() ){
                continue;
            } else {
                numValid++;
           }

            // contingency tables
            ArrayList<Data> splits = distinction.splitData( trainingData );
            // Rows are the branches of the split and columns are class labels.
            ContingencyTable table = new ContingencyTable( splits.size(), schema.getNumClassLabels() );
            table.fillInValues( splits, schema );

            // find the chi-statistic
            try{
                double chi = table.chiSquared();
                double p = Statistics.chiSquareP(chi, table.getDegreesOfFreedom());
                // The largest chi among significant samples wins. Ties keep the earlier sample.
                if (chi > bestScore && p <= pValue) {
                    bestScore = chi;
                    bestDistinction = distinction;
                    bestSplit = splits;
                }

            }catch(TooLittleDataException tde){
                // A sample with too little data still counted toward numSamples above.
                continue;
            }catch(StatisticsException se){
                se.printStackTrace();
            }
		}

		// Do the recursive step if split is valid
		if( bestDistinction != null ) {
            newNode = new DefaultMutableTreeNode(new SRPTTreeNode(bestDistinction));
            // Children are added in splitData order. recurseGetLeafNode and prettyPrint rely on
            // child d matching split d.
            for (Data splitData : bestSplit) {
                    DefaultMutableTreeNode recursiveNode = growRecursive(schema, splitData, depth + 1);
                    if (recursiveNode != null) {
                        newNode.add(recursiveNode);
                    } else {
                        // hit a stopping criterion - just create a probability node from the data
                        newNode.add(new DefaultMutableTreeNode(new SRPTTreeNode(schema, splitData)));
                    }
                }
            } 
            else {
                // no valid splits were found.
                // stop growing here and create a probability node
                newNode = new DefaultMutableTreeNode( new SRPTTreeNode( schema, trainingData ) );
            }

		return newNode;
	}
	
	public void setRoot( DefaultMutableTreeNode root )
	{
		this.root = root;
	}
	
	public DefaultMutableTreeNode getRoot()
	{
		return root;
	}
	
	public void prettyPrint()
	{
	System.out.println("***Tree is ***");
	// This needs grow or setRoot first, because a null root throws NullPointerException.
	prettyPrintNode((SRPTTreeNode)(root.getUserObject()), root.getLevel(), "root");
	for( int c = 0 ; c < root.getChildCount() ; c++ ){
	    DefaultMutableTreeNode child = (DefaultMutableTreeNode)root.getChildAt(c);
	    prettyPrintRecursive(child,c);
	}
	}

    /**
     * Recursive printing
     * @param node
     * @param prefixIndex
     */
	private void prettyPrintRecursive(DefaultMutableTreeNode node, int prefixIndex) {
	    // The child index picks the label, so branch 0 prints as yes, 1 as no and 2 as error. A
	    // fourth child would throw ArrayIndexOutOfBoundsException.
	    String[] prefixes = {"yes","no","error"};
	    
	    prettyPrintNode((SRPTTreeNode)(node.getUserObject()), node.getLevel(), prefixes[prefixIndex]);
	    for( int c = 0 ; c < node.getChildCount() ; c++ ){
	        DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(c);
	        prettyPrintRecursive(child,c);
	    }
	}

	private void prettyPrintNode(SRPTTreeNode node, int depth, String prefix) {
	    String depthStr = "-----";
	    String dashStr = "";
	    String tabStr = "";
	    // Output is indented one tab per tree level.
	    for( int i = 0 ; i < depth ; i++ ){
	        dashStr = dashStr + depthStr;
	        tabStr = tabStr + "\t";
	    }
	    
	    System.out.println(tabStr + prefix+": "+node);
	}
	
	/**
	 * Labels are compared ignoring case. Empty test data gives 0/0, which is NaN.
	 */
	public double getAccuracy(Data testData) {
		// Get correct number
		double numRight=0;
		
		// Number of elements
		double numExamples = testData.getGraphs().size();
				
		// For each graph
		for (STGraphInterface graph : testData.getGraphs()) {
			// Get correct label
			String label = graph.getLabel();
			
			// Get node it's at
			SRPTTreeNode leafNode = getLeafNode(graph);
			
			// Get predicted label
			String predictedLabel = leafNode.getMajorityClass();
			
			// Compare
			if (predictedLabel.equalsIgnoreCase(label)) numRight++;						
		}
		
		// Calculate accuracy
		return numRight / numExamples;
	}
	
	/**
	 * This is the same count as getAccuracy, returned without dividing by the number of graphs.
	 */
	public synchronized double getVotesForCorrectClass(Data testData) {
		// Get correct number
		double numRight=0;
		
		// For each graph
		for (STGraphInterface graph : testData.getGraphs()) {
			// Get correct label
			String label = graph.getLabel();
			
			// Get node it's at
			SRPTTreeNode leafNode = getLeafNode(graph);
			
			// Get predicted label
			String predictedLabel = leafNode.getMajorityClass();
			
			// Compare
			if (predictedLabel.equalsIgnoreCase(label)) numRight++;						
		}
				
		return numRight;
	}
	
	public double getAUC(Data testData) throws IncorrectLabelCountException {
	    
	    // check if it makes sense to compute the AUC
	    int numExamples = testData.getGraphs().size();
	    int numLabels = testData.getSchema().getNumClassLabels();
	    // Schema label 0 is treated as negative and label 1 as positive.
	    if( numLabels != 2 ){
	        throw( new IncorrectLabelCountException(
	                "Error: there must be only two class labels to use AUC. Received: "+numLabels));
	    }
	    
	    // create probability distribution and labels as boolean
	    ArrayList<STGraphInterface> graphs = testData.getGraphs();
	    String negLabel = testData.getSchema().getClassLabels().get(0);
	    String posLabel = testData.getSchema().getClassLabels().get(1);
	    ArrayList<Double> predictions = new ArrayList<Double>(numExamples);
	    ArrayList<Boolean> labels = new ArrayList<Boolean>(numExamples);
	    for( int i = 0 ; i < numExamples ; i++ ){
	        SRPTTreeNode leafNode = getLeafNode(graphs.get(i));
	        // Each graph's score is its leaf's probability for label index 1, the positive label.
	        predictions.add(leafNode.probabilities.probabilities[1]);
	        if( graphs.get(i).getLabel().equalsIgnoreCase(negLabel) ){
	            labels.add(false);
	        } else if( graphs.get(i).getLabel().equalsIgnoreCase(posLabel) ) {
	            labels.add(true);
	        } else {
	            assert(false);
	        }
	    }
	    
	    return GeneralUtilities.getAUC(predictions, labels);
	    
	    
	}
	
    /**
     *  Finds the leaf node in which the graph falls
     * @param graph Graph to find a spot in the tree
     * @return Tree node
     */
	    public SRPTTreeNode getLeafNode( STGraphInterface graph ){
		// The graph is wrapped in a Data so the same splitData used in training can route it.
		Data data = new Data();
		try {
			data.addGraph( graph );
		} catch (DuplicateItemException e) {
			e.printStackTrace();
		}

	    return recurseGetLeafNode( root, data );
	}

    /**
     *  Recursively finds the leaf in which the graph resides
     * @param node Current tree node
     * @param data Data created from graph
     * @return Returns the leaf node
     */
	    private SRPTTreeNode recurseGetLeafNode(DefaultMutableTreeNode node, Data data) {
	    SRPTTreeNode treeNode = (SRPTTreeNode)(node.getUserObject());
	    if( treeNode.isLeaf() ) {
	        return treeNode;
	    } else {
	        // not at a leaf.  Get the split
	        ArrayList<Data> splits = treeNode.distinction.splitData(data);
	        
	        // The graph follows the first non-empty split, and child index d matches split index d
	        // as built in growRecursive.
	        for( int d = 0 ; d < splits.size() ; d++ ){
	            Data branch = splits.get(d);
	            // follow the branch the graph falls into
	            // TODO: SHOULD WE COUNT A FALL INTO NO CATEGORY AS AN ERROR?                            
	            if( branch.getGraphs().size() > 0 ){
	                DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(d);
	                return( recurseGetLeafNode(child,data) );
	            }
	        }
	    }

	    // in theory, you'll never get here    	    	                                 
	    return null;
	}
	
	public Map<DistinctionType,Integer>calculateDistinctionCounts () {
		
		// Every type starts at 0, so unused types still appear and get() never returns null during
		// the increment.
		Map<DistinctionType,Integer> countsByDistinction = new EnumMap<DistinctionType, Integer>(DistinctionType.class);
		
		for (DistinctionType type : DistinctionType.values())
		{
		   countsByDistinction.put(type, 0);
		}

		
		// All nodes are visited breadth-first. Only internal nodes count, one per distinction.
		Enumeration<DefaultMutableTreeNode> BFSNodes = (Enumeration<DefaultMutableTreeNode>)root.breadthFirstEnumeration();
		while (BFSNodes.hasMoreElements()) {
			DefaultMutableTreeNode node = BFSNodes.nextElement();

			SRPTTreeNode srptNode = (SRPTTreeNode) node.getUserObject();
			if (!srptNode.isLeaf()) {
				Distinction distinction = srptNode.getDistinction();
				DistinctionType type = distinction.getDistinctionType();
				countsByDistinction.put(type, countsByDistinction.get(type) + 1);
			}
		}
		
		return countsByDistinction;
		
	}

}
