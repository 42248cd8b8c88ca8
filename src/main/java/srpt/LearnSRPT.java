/*
 * Trains a spatio-temporal relational probability tree and reports its test accuracy. Command-line
 * options name a schema file and directories of XML graph files for training and testing. The
 * schema is loaded first and given to both datasets before their files are read. Loading errors
 * end the run with status -1. An SRPT is then configured from the options, grown on the training
 * graphs, printed and scored on the test graphs. Finally, the class distribution of the test set
 * is printed as a single-leaf baseline.
 */
package srpt;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXException;

import stdata.Data;
import stdata.DuplicateItemException;
import stdata.schema.SchemaGraph;

import utilities.XMLFileFilter;

/**
 *
 * Trains and prints out the accuracy of a Spatio-Temporal Relational Probability Tree (SRPT) on a 
 * ST dataset given on the comand line first.
 *
 */
public class LearnSRPT {

    /**
     * Train and test a Spatio-Temporal Relational Probability Tree on the given dataset
     *
     * @param args Arguments from command line parsed by JSAP.
     */
    public static void main(String[] args){
        // take input arguments --- number of samples, max tree depth
        SimpleJSAP parser = null;
        // Defaults are 100 samples, depth 2 and p-value 0.05. The two data directories and the
        // schema file are required, so parse reports an error when any of them is missing.
        try {
            parser = new SimpleJSAP("LearnSRPT",
                    "Trains a SRPT3",
                    new Parameter[]{
                            new FlaggedOption( "numSamples", JSAP.INTEGER_PARSER, "100", false, 's', "numSamples",
                                    "number of samples at each level of tree growth"),
                            new FlaggedOption( "maxDepth", JSAP.INTEGER_PARSER, "2", false, 'd', "maxDepth",
                                    "maximum depth of the tree"),
                            new FlaggedOption( "pValue", JSAP.DOUBLE_PARSER, "0.05", false, 'p', "pValue",
                                    "maximum p-value for tree growth"),
                            new FlaggedOption( "trainingData", JSAP.STRING_PARSER, null, true, JSAP.NO_SHORTFLAG, "trainingData",
                                    "directory containing xml files used for training"),
                            new FlaggedOption( "testData", JSAP.STRING_PARSER, null, true, JSAP.NO_SHORTFLAG, "testData",
                                    "directory containing xml files used for testing"),
                            new FlaggedOption( "schema", JSAP.STRING_PARSER, null, true, JSAP.NO_SHORTFLAG, "schema",
                                    "required schema file describing the data"),
                    });
        } catch (JSAPException e) {
            e.printStackTrace();
            System.err.println("Error in the parser - exiting");
            System.exit(-1);
        }
        // SimpleJSAP prints help or error text itself rather than throwing, so messagePrinted is
        // the only signal that the arguments were unusable.
        JSAPResult config = parser.parse(args);
        if( parser.messagePrinted() ){
            System.exit(-1);
        }

        // get the training and test data
        // FIXME: what should happen when training or tested with data/graphs that have labels
        // not in the schema?
        Data trainingData = new Data();
        String schemaFile = config.getString("schema");
        System.out.println("Loading in the schema file from " + schemaFile);
        SchemaGraph schema = null;
        try {
            schema = new SchemaGraph(schemaFile);
        } catch (SAXException e){
            e.printStackTrace();
            System.err.println("Error loading the xml. Exiting as we can't run without a valid schema.");
            System.exit(-1);
        } catch (IOException e){
            e.printStackTrace();
            System.err.println("Error opening the schema file.  Exiting as we can't run without a valid schema.");
            System.exit(-1);
        }
        // This one schema object is shared by the training set, the test set and the baseline leaf
        // built at the end.
        trainingData.setSchema(schema);
        String trainingDataDir = config.getString("trainingData");
        File file = new File(trainingDataDir);
        System.out.println("trying to load data from "+trainingDataDir);
        // list returns bare file names, so each is joined to the directory below. It returns null
        // only when the path is not a readable directory. A directory with no XML files gives an
        // empty array, which passes this check.
        String[] trainingFiles = file.list(new XMLFileFilter());
        if( trainingFiles == null ){
            System.err.println("Error: no training data found in directory "+trainingDataDir);
            System.exit(-1);
        }
        try {
            for( String trainingFile : trainingFiles ) {
                // A failure in any file ends the whole run, even if earlier files loaded
                // correctly.
                trainingData.loadGraphsFromXML(trainingDataDir + "/" + trainingFile );
            }
        } catch (SAXException e){
            e.printStackTrace();
            System.err.println("Error loading training data (see above).  Exiting as we can't learn without data.");
            System.exit(-1);
        } catch (IOException e){
            e.printStackTrace();
            System.err.println("Error loading training data (see above).  Exiting as we can't learn without data.");
            System.exit(-1);
        } catch (DuplicateItemException e) {
            e.printStackTrace();
            System.err.println("Error loading training data (see above).  Exiting as we can't learn without data.");
            System.exit(-1);
        }
        Data testData = new Data();
        testData.setSchema(schema);
        String testDataDir = config.getString("testData");
        file = new File(testDataDir);
        String[] testFiles = file.list( new XMLFileFilter() );
        if( testFiles == null ){
            System.err.println("Error: no test data found in directory "+testDataDir);
            System.exit(-1);
        }

        try {
            for( String testFile : testFiles) {
                testData.loadGraphsFromXML(testDataDir + "/" + testFile);
            }
        } catch (SAXException e){
            e.printStackTrace();
            System.err.println("Error loading testing data (see above).  Exiting as we can't evaluate without data.");
            System.exit(-1);
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Error loading testing data (see above).  Exiting as we can't evaluate without data.");
            System.exit(-1);
        }catch (DuplicateItemException e) {
            e.printStackTrace();
            System.err.println("Error loading testing data (see above).  Exiting as we can't evaluate without data.");
            System.exit(-1);
        }

        // Omitted flags take the defaults declared in the parser above.
        int numSamples = config.getInt("numSamples");
        int maxDepth = config.getInt("maxDepth");
        double pValue = config.getDouble("pValue");
        System.out.println("Number of samples is "+numSamples);
        System.out.println("maximum depth of the tree is "+maxDepth);
        System.out.println("pValue for tree growth is "+pValue);

        SRPT srpt = new SRPT();
        srpt.setNumSamples(numSamples);
        // "all" enables every DistinctionType value.
        srpt.setAllowedDistinctions("all");
        srpt.setMaxDepth(maxDepth);
        // This threshold is used unadjusted for each sampled distinction, because
        // bonferroniAdjustP is not called.
        srpt.setpValue(pValue);

        // grow the model
        System.out.println("Growing tree");
        // TODO Count nodes, depths, and distinction types in expanded trees
        System.out.println("trainingData size is "+trainingData.getGraphs().size());
        // Growth stops at nodes with 20 or fewer graphs, or once depth reaches maxDepth. With
        // maxDepth 2, only the root (depth 0) and its children (depth 1) can split, and depth-2
        // nodes become leaves. If the training set has 20 or fewer graphs, the tree is a single
        // leaf.
        srpt.grow( trainingData );

        // print the tree
        System.out.println("Tree is ");
        // Children are printed as "yes", "no" and "error" by their index under the parent.
        srpt.prettyPrint();

        // get the accuracy
        double accuracy = srpt.getAccuracy(testData);
        System.out.println("Accuracy of the tree is "+accuracy);

        // compare to empty tree
        SRPTTreeNode emptyTree = new SRPTTreeNode(schema, testData);
        System.out.println("Empty tree/Default class counts:");
        System.out.println(emptyTree.probabilities);
    }

}
