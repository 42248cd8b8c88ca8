package srrf;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Random;

import org.xml.sax.SAXException;

import srpt.SRPTTreeNode;

import stdata.Data;
import stdata.DuplicateItemException;
import stdata.STGraphInterface;
import stdata.schema.SchemaGraph;

import utilities.IncorrectLabelCountException;
import utilities.SerializedFileFilter;
import utilities.XMLFileFilter;

public class LearnSRRF {

	Data trainingData;
	Data testData;
	SchemaGraph schema;
	JSAPResult config;
	SRRF srrf;
	volatile int numThreadsComplete;


	/**
	 * Parsing happens at construction, so a bad command line exits before learn() is ever called.
	 */
	public LearnSRRF(String[] args) {
		// build the parser
		SimpleJSAP parser = initializeParser(args);

		// parse the input
		config = parseArgs(args, parser);
	}

	/**
	 * Synchronized because several loader threads increment the counter concurrently.
	 */
	public synchronized void finishThread(){
		numThreadsComplete++;
	}

	/**
	 * Sets up the parser to read in the command line arguments
	 * @param args the unprocessed command line arguments
	 * @return the parser object
	 */
	public SimpleJSAP initializeParser(String[] args) {
		SimpleJSAP parser = null;

		// required parameters to the application/program
		try {
			// trainingData and schema are required and have no default, nor has modelName. Every
			// other option falls back to the default given here.
			parser = new SimpleJSAP(
					"LearnSRPT",
					"Trains a SRPT3",
					new Parameter[] {
							new FlaggedOption("numSamples", JSAP.INTEGER_PARSER, "100", false, 's', "numSamples", "number of samples at each level of tree growth"),
							new FlaggedOption("maxDepth", JSAP.INTEGER_PARSER, "2", false, 'd', "maxDepth", "maximum depth of the tree"),
							new FlaggedOption("pValue", JSAP.DOUBLE_PARSER, "0.05", false, 'p', "pValue", "maximum p-value for tree growth"),
							new FlaggedOption("numTrees", JSAP.INTEGER_PARSER, "1", false, 't', "numTrees", "number of trees in the forest.  1 = SRPT.  > 1 = SRRF"),
							new FlaggedOption("numThreads", JSAP.INTEGER_PARSER, "1", false, 'h', "numThreads", "number of threads used when growing trees (useful for SRRFs)"),
							new FlaggedOption("trainingData", JSAP.STRING_PARSER, null, true, '\0', "trainingData", "directory containing xml files used for training"),
							new FlaggedOption("testData", JSAP.STRING_PARSER, null, false, '\0', "testData", "directory containing xml files used for testing"),
							new FlaggedOption("testDataSplit", JSAP.DOUBLE_PARSER, "-1.0", false, '\0', "testDataSplit", "percentage of training data split to test data (when only one data set is provided)"),
							new FlaggedOption("run", JSAP.INTEGER_PARSER, "1", false, '\0', "run", "run index used for the output file"),
							new FlaggedOption("outputPrefix", JSAP.STRING_PARSER, null, false, '\0', "outputPrefix", "prefix for the output file (including path)"),
							new FlaggedOption("schema", JSAP.STRING_PARSER, null, true, '\0', "schema", "required schema file describing the data"),
							new FlaggedOption("loadFromDisk", JSAP.BOOLEAN_PARSER, "false", false, '\0', "loadFromDisk", "boolean stating if the files should be loaded from serialized files or xml"),
							new FlaggedOption("print", JSAP.BOOLEAN_PARSER, "false", false, '\0', "print", "boolean stating if the forest should be printed"),
							new FlaggedOption("variableImportance", JSAP.BOOLEAN_PARSER, "false", false, '\0', "variableImportance", "boolean stating if the variable importance should be performed"),
							new FlaggedOption("allowedDistinctions", JSAP.STRING_PARSER, "all", false, '\0', "allowedDistinctions", "Subset of distinctions to use for training"),
							new FlaggedOption("saveModel", JSAP.BOOLEAN_PARSER, "false", false, '\0', "saveModel", "boolean stating if the learned model should be saved out or not"),
							new FlaggedOption("loadModel", JSAP.BOOLEAN_PARSER, "false", true, '\0', "loadModel", "boolean stating if the model should be loaded from disk (true) or learned (false)"),
							new FlaggedOption("modelName", JSAP.STRING_PARSER, null, false, '\0', "modelName", "name of the already learned forest serialized object file to load"),
					});	
		}
		catch (JSAPException e) {
			e.printStackTrace();
			System.err.println("Error in the parser - exiting");
			System.exit(-1);
		}

		return(parser);
	}

	/**
	 * Any time you run into a program that takes more than a couple of arguments from the command line,
	 * you should use a command line parsing library like JSAP.  It is so much better than doing 
	 * it by hand. :)
	 * @param args unparsed arguments to the application
	 * @param parser defined parser for reading in the arguments
	 * @return the repository of parsed arguments
	 */
	public JSAPResult parseArgs(String[] args, SimpleJSAP parser) {
		JSAPResult parserConfig = parser.parse(args);

		// SimpleJSAP prints a message for help requests and for parse errors. In either case there
		// is nothing to run, so the process exits.
		if (parser.messagePrinted()) System.exit(-1);

		return(parserConfig);
	}

	public void loadSchema() {
		String schemaFile = config.getString("schema");
		System.out.println("Loading in the schema file from " + schemaFile);

		try {
			schema = new SchemaGraph(schemaFile);
		} catch (SAXException e) {
			e.printStackTrace();
			System.err.println("Error loading the xml. Exiting as we can't run without a valid schema.");
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("Error opening the schema file.  Exiting as we can't run without a valid schema.");
			System.exit(-1);
		}
	}

	public int loadTreeParameters() {
		// parse the input parameters used for learning
		int numSamples = config.getInt("numSamples");
		int maxDepth = config.getInt("maxDepth");
		double pValue = config.getDouble("pValue");
		System.out.println("Number of samples is " + numSamples);
		System.out.println("maximum depth of the tree is " + maxDepth);
		System.out.println("pValue for tree growth is " + pValue);

		// load in these parameters through the forest settings
		int numThreads = config.getInt("numThreads");
		int numTrees = config.getInt("numTrees");

		srrf = new SRRF(numTrees);
		srrf.setNumSamples(numSamples);
		srrf.setAllowedDistinctions(config.getString("allowedDistinctions"));
		srrf.setMaxDepth(maxDepth);
		srrf.setpValue(pValue);

		return(numThreads);
	}

	public void growForest(int numThreads) {
		System.out.println("Growing tree");
		System.out.println("trainingData size is " + trainingData.getGraphs().size());

		// Any value other than 1, including 0 or negatives, takes the multi-threaded path.
		if (numThreads == 1)
			srrf.growSingleThreaded(trainingData);
		else
			srrf.growMultiThreaded(trainingData, numThreads);

		// print if requested
		if (config.getBoolean("print")) {
			System.out.println("Forest is ");
			srrf.prettyPrint();
		}
		
		// save the model if requested
		if (config.getBoolean("saveModel")) {
			String outputPathPrefix = config.getString("outputPrefix");
			// A missing prefix only skips saving; growing and evaluation still go ahead.
			if (outputPathPrefix == null)
				System.err.println("Error: to save out a model, you need to specify an outputPrefix");
			else {
				int run = config.getInt("run");
				int numSamples = config.getInt("numSamples");
				int numTrees = config.getInt("numTrees");
				
				// save out the forest
				String outputName = outputPathPrefix + 
						"_samples_" + numSamples +
						"_trees" + numTrees +
						"_run_" + run +
						"_forest.obj.gz";
				System.out.println("Saving forest at " + outputName);
				try {
					srrf.saveForestToSerializedFile(outputName);
				} catch (IOException e) {
					System.err.println("Error in saving forest to file. Proceeding with rest of output.");
					e.printStackTrace();
				}
			}

		}
	}

	public void evaluateForest(int numThreads) {
		// run variable importance if requested
		VariableImportanceScore[] scores = null;
		if (config.getBoolean("variableImportance")) {
			System.out.println("Running variable importance...");
			if (numThreads == 1)
				scores = srrf.calculateSortedVariableImportanceSingleThreaded(trainingData);
			else
				scores = srrf.calculateSortedVariableImportanceMultiThreaded(trainingData, numThreads);

			// print out the scores
			System.out.println("Printing final scores");
			for (VariableImportanceScore score: scores)
				System.out.println(score);
		}

		/*
		 * Evaluation stuff
		 */
		double accuracy = srrf.getAccuracy(testData);
		System.out.println("Accuracy of the forest on test data is " + accuracy);
		double tss = srrf.getTSS(testData);
		System.out.println("TSS of the forest on test data is " + tss);
		double hss = srrf.getHSS(testData);
		System.out.println("HSS of the forest on test data is " + hss);
		// When there are not exactly 2 class labels, or AUC fails, 0 is still written to the
		// _auc.txt file.
		double auc = 0;
		if (schema.getNumClassLabels() == 2) {
			try {
				auc = srrf.getAUC(testData);
				System.out.println("AUC of the forest on test data is " + auc);
			} catch (IncorrectLabelCountException e1) {
				e1.printStackTrace();
			}
		}
		SRPTTreeNode emptyTree = new SRPTTreeNode(schema, testData);
		// get the class counts for the default tree
		System.out.println("Empty tree/Default class counts:");
		System.out.println(emptyTree);

		String outputPathPrefix = config.getString("outputPrefix");
		if (outputPathPrefix != null) {
			System.out.println("Writing to output files at " + outputPathPrefix);

			// initialize outputname
			int run = config.getInt("run");
			int numSamples = config.getInt("numSamples");
			int numTrees = config.getInt("numTrees");
			String outputNamePrefix = outputPathPrefix + 
					"_samples_" + numSamples +
					"_trees" + numTrees +
					"_run_" + run;

			// write out results to output files
			try {
				BufferedWriter writer = new BufferedWriter(new FileWriter(outputNamePrefix + "_tss.txt"));
				writer.write(tss + "\n");
				writer.close();
				writer = new BufferedWriter(new FileWriter(outputNamePrefix + "_hss.txt"));
				writer.write(hss + "\n");
				writer.close();
				writer = new BufferedWriter(new FileWriter(outputNamePrefix + "_acc.txt"));
				writer.write(accuracy + "\n");
				writer.close();
				writer = new BufferedWriter(new FileWriter(outputNamePrefix + "_auc.txt"));
				writer.write(auc + "\n");
				writer.close();

				// scores is non-null only when this same flag is set, because it is filled in the
				// block above.
				if (config.getBoolean("variableImportance"))
					saveScoresToFile(outputNamePrefix + "_viscores.obj", scores);

				// get tss details (csv)
				String csvData = srrf.getCSVEvaluation(testData);
				writer = new BufferedWriter(new FileWriter(outputNamePrefix + ".csv"));
				writer.write(csvData);
				writer.close();
			} catch (IOException e) {
				System.err.println("Error writing to output file");
				e.printStackTrace();
			}

		}
	}

	public static void saveScoresToFile(String fileName, VariableImportanceScore[] scores) throws IOException {
		FileOutputStream fileOutputStream = new FileOutputStream(fileName);
		// Plain Java serialization through a 64 KiB buffer, not gzipped like the forest file.
		// close() flushes the buffer, so the file is incomplete without it.
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(fileOutputStream, 65536));
		objectOutputStream.writeObject(scores);
		objectOutputStream.close();
	}

	public void learn() {
		// load in the schema and data
		loadSchema();
		trainingData = loadData(config.getString("trainingData"));
		String testDataDir = config.getString("testData");
		if (testDataDir == null) {
			// split the training data
			double testDataSplit = config.getDouble("testDataSplit");
			// -1.0 is the option's default and marks "no split requested". Any other value,
			// including 0, is used as a probability.
			if (testDataSplit == -1) {
				System.err.println("Error: you didn't specify a directory for test data or a way to split the training data");
				System.exit(-1);
			}

			// actually split the training data
			splitTrainingData(testDataSplit);
		} else {
			// read in test data from the test directory
			testData = loadData(testDataDir);
		}

		// load in relevant tree parameters and forest size
		int numThreads = loadTreeParameters();

		// either grow the forest or load the already learn forest from disl
		if (config.getBoolean("loadModel")) {
			String modelName = config.getString("modelName");
			if (modelName == null) {
				System.err.println("Error: to load in a model, you need to specify a model name");
				System.exit(-1);
			} else {
				try {
					srrf.loadForestFromSerializedFile(modelName);
				} catch (IOException e) {
					System.out.println("Error loading forest from file " + modelName + ". Exiting.");
					e.printStackTrace();
					System.exit(-1);
				} catch (ClassNotFoundException e) {
					System.out.println("Error loading forest from file " + modelName + ". Exiting.");
					e.printStackTrace();
					System.exit(-1);
				} catch (DuplicateItemException e) {
					System.out.println("Error loading forest from file " + modelName + ". Exiting.");
					e.printStackTrace();
					System.exit(-1);
				}
			}

		} else
			growForest(numThreads);

		// runs all the scoring on the forest for accuracy, variable importance, etc.
		evaluateForest(numThreads);
	}

	public void splitTrainingData(double testDataSplit) {
		Data newTrainingData = new Data();
		testData = new Data();

		Random random = new Random();
		testData.setSchema(schema);
		newTrainingData.setSchema(schema);

		for (STGraphInterface graph: trainingData.getGraphs()) {
			// Each graph goes to the test set independently with probability testDataSplit. With
			// 0.2 and 100 graphs, the test set holds about 20 graphs, not exactly 20. The Random
			// is unseeded, so every run draws a different split.
			if (random.nextDouble() < testDataSplit)
				testData.addGraphNoChecks(graph);
			else
				newTrainingData.addGraphNoChecks(graph);
		}

		// re-assign training data to the new data
		trainingData = newTrainingData;

	}

	/**
	 * Given a data directory, load in all the data in that directory
	 * @param dataDirectory directory holding the xml and serialized data files
	 * @return the loaded data
	 */
	public Data loadData(String dataDirectory) {
		Data data = new Data();
		data.setSchema(schema);

		System.out.println("trying to load data from " + dataDirectory);

		// get a list of all the xml files in the directory
		File file = new File(dataDirectory);
		String[] xmlFiles = file.list(new XMLFileFilter());
		String[] serializedObjectFiles = file.list(new SerializedFileFilter());

		// The same numThreads option that controls tree growth also controls data loading.
		int numThreads = config.getInt("numThreads");

		// actually load in the data (multiple threads if specified)
		if (numThreads > 1)
			loadDataMultiThreaded(data, xmlFiles, serializedObjectFiles, dataDirectory, numThreads);
		else
			loadDataSingleThreaded(data, xmlFiles, serializedObjectFiles, dataDirectory);

		// save the schema - we should have determined counts for nominal/ordinal attributes at this point
		try {
			String schemaFile = config.getString("schema");
			schema.writeSchemaToFile(schemaFile);
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("Unable to save schema to serialized file.  Continuing with it in memory.");
		}

		return(data);
	}

	private void loadDataMultiThreaded(
			Data data, 
			String[] xmlFiles, 
			String[] serializedFiles, 
			String dataDirectory,
			int numThreads) {
		// used to hold handles to all the threads - not the best design, but whatever...
		Thread[] threads = new Thread[numThreads];
		// used to figure out which files each thread will load
		int startIndex = 0;
		// Ranges are inclusive. Starting at -1 lets the first "endIndex += numPerThread" land on
		// numPerThread-1.
		int endIndex = -1;
		int numFiles = xmlFiles.length;
		// This is computed from the requested thread count, before the clamp below. With 10 files
		// and 3 threads it is 3, giving ranges [0,2], [3,5] and [6,9]; the last thread takes the
		// remainder. With 3 files and 5 threads it is 0, so threads 0 and 1 get the empty range
		// [0,-1] and the last thread loads all 3 files.
		int numPerThread = numFiles / numThreads;

		System.out.println("About to load data with " + numThreads + " threads");

		// some special case handling in case we have way more threads than files
		if (numFiles < numThreads) 
			numThreads = numFiles;

		for (int t = 0; t < numThreads; t++) {
			if (t == (numThreads - 1))
				endIndex = numFiles-1;
			else
				endIndex += numPerThread;

			System.out.println("start for thread " + t + " is " + startIndex);
			System.out.println("end for thread " + t + " is " + endIndex);

			for (int i = startIndex; i <= endIndex; i++) 
				System.out.println("Thread " + t + " is assigned file " + xmlFiles[i]);

			// Only the run method of LoadDataThread is used. It is passed as the Runnable of a
			// fresh Thread. Every thread adds into the same Data instance.
			threads[t] = new Thread(new LoadDataThread(startIndex, endIndex, xmlFiles, serializedFiles, dataDirectory, data, t));
			startIndex = endIndex+1;
		}

		// counter that lets the main thread know how many data loaders have finished
		numThreadsComplete = 0;

		// start all the threads running
		for (int t = 0; t < numThreads; t++) {
			threads[t].start();
		}

		// the following just loops here until all the sub threads are done
		try {
			// Polls every 100 ms. A loader that calls System.exit never reaches finishThread.
			while (numThreadsComplete != numThreads) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			System.out.println("Main got an interrupt - killing the sub-threads");
			for (int t = 0; t < numThreads; t++) {
				threads[t].interrupt();
			}
		}
	}

	/**
	 * Loads the xml files in the range [startIndex, endIndex] into the shared data object,
	 * preferring a matching serialized object file when loading from disk is enabled.
	 */
	private class LoadDataThread extends Thread{
		int startIndex;
		int endIndex;
		String[] xmlFiles;
		String[] serializedObjectFiles;
		Data data;
		String dataDirectory;
		int threadId;

		public LoadDataThread(
				int startIndex,
				int endIndex,
				String[] xmlFiles,
				String[] serializedObjectFiles,
				String dataDirectory,
				Data data,
				int id) {
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.xmlFiles = xmlFiles;
			this.serializedObjectFiles = serializedObjectFiles;
			this.data = data;
			this.dataDirectory = dataDirectory;
			threadId = id;
		}

		@Override
		public void run() {
			boolean loadFromDisk = config.getBoolean("loadFromDisk");
			System.out.println("Thread " + threadId + " is starting to load data");

			// loop through the files and load the data!
			for (int i = startIndex; i <= endIndex; i++) {
				String xmlFileName = xmlFiles[i];
				String serializedMatch = getSerializedXMLFileMatch(xmlFileName, serializedObjectFiles);
				try {
					// A serialized copy is used only when loadFromDisk is set and a name match
					// exists. Otherwise the XML is parsed, which also writes a serialized copy for
					// later runs.
					if (loadFromDisk && serializedMatch != null) {
						// prefer to load from a serialized object file if it exists
						System.out.println("Thread " + threadId + " Loading data from object file " + dataDirectory + "/" + serializedMatch + " i " + i);
						data.loadGraphsFromSerializedFile(dataDirectory + "/" + serializedMatch);
						System.out.println("Thread " + threadId + " finished loading data from object file " + dataDirectory + "/" + serializedMatch + " i " + i);

					} else {
						// we don't prefer to, or can't load from a serialized object file - so we'll load it from xml
						System.out.println("Thread " + threadId + " Loading data from xml file " + dataDirectory + "/" + xmlFileName);
						data.loadGraphsFromXMLAndSaveSerialized(dataDirectory + "/" + xmlFileName);
					}

				} catch (SAXException e) {
					e.printStackTrace();
					System.err.println("Error loading data (see above).  Exiting as we can't learn without data.");
					System.exit(-1);
				} catch (IOException e) {
					// If the serialized copy was the source, it is treated as disposable and the
					// same file is retried from XML. An IOException on the XML path itself is only
					// printed; that file is skipped and the thread moves on.
					e.printStackTrace();
					if (loadFromDisk && serializedMatch != null) {
						// the serialized object file is a copy of the xml data - so we should be OK to skip trying to load this.  It may be corrupted because the program stopped while we were saving it out, etc.
						System.err.println("Error loading data (see above).  Will retry from XML file.");
						System.out.println("Thread " + threadId + " Loading data from xml file " + dataDirectory + "/" + xmlFileName);
						try {
							data.loadGraphsFromXMLAndSaveSerialized(dataDirectory + "/" + xmlFileName);
						} catch (SAXException e1) {
							e1.printStackTrace();
							System.err.println("Error loading data from serialized and XML.  Exiting.");
							System.exit(-1);
						} catch (IOException e1) {
							e1.printStackTrace();
							System.err.println("Error loading data from serialized and XML.  Exiting.");
							System.exit(-1);
						} catch (DuplicateItemException e1) {
							e1.printStackTrace();
							System.err.println("Error loading data from serialized and XML.  Exiting.");
							System.exit(-1);
						}

					}
				} catch (DuplicateItemException e) {
					e.printStackTrace();
					System.err.println("Error loading data (see above).  Exiting as we can't learn without data.");
					System.exit(-1);			
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					System.err.println("Error loading data (see above).  Exiting as we can't learn without data.");
					System.exit(-1);			
				}
			}

			// tell the driver thread we are done!
			finishThread();
		}

	}

	private void loadDataSingleThreaded(
			Data data, 
			String[] xmlFiles, 
			String[] serializedObjectFiles,
			String dataDirectory) {
		boolean loadFromDisk = config.getBoolean("loadFromDisk");
		System.out.println("Loading data single threaded");

		try {
			for (String xmlFileName: xmlFiles) {
				String serializedMatch = getSerializedXMLFileMatch(xmlFileName, serializedObjectFiles);
				// Any failure here exits the process, including a corrupt serialized file. Unlike
				// the multi-threaded path, there is no retry from XML.
				if (loadFromDisk && serializedMatch != null) {
					// prefer to load from a serialized object file if it exists
					System.out.println("Loading data from object file " + dataDirectory + "/" + xmlFileName);
					data.loadGraphsFromSerializedFile(dataDirectory + "/" + serializedMatch);
				} else {
					// we don't prefer to, or can't load from a serialized object file - so we'll load it from xml
					System.out.println("Loading data from xml file " + dataDirectory + "/" + xmlFileName);
					data.loadGraphsFromXMLAndSaveSerialized(dataDirectory + "/" + xmlFileName);
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
			System.err.println("Error loading data (see above).  Exiting as we can't learn without data.");
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("Error loading data (see above).  Exiting as we can't learn without data.");
			System.exit(-1);
		} catch (DuplicateItemException e) {
			e.printStackTrace();
			System.err.println("Error loading data (see above).  Exiting as we can't learn without data.");
			System.exit(-1);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.err.println("Error loading data (see above).  Exiting as we can't learn without data.");
			System.exit(-1);
		}
	}

	/**
	 * Pairs an XML file with a serialized file by name. The prefix is everything before the last
	 * "xml", minus the separator character, as Data names the copy it saves. The candidate must have the same total length and
	 * start with that prefix. For example, "storm12.xml" gives the prefix "storm12", which matches
	 * "storm12.obj" (also 11 characters) but not "storm123.obj". The first match in array order
	 * wins.
	 */
	private String getSerializedXMLFileMatch(String xmlFileName, String[] serializedObjectFiles) {
		int xmlIndex = xmlFileName.lastIndexOf("xml");
		String prefix = xmlFileName.substring(0, xmlIndex-1);
		for (String serializedName: serializedObjectFiles) {
			if (serializedName.length() == xmlFileName.length()) {
				if (serializedName.startsWith(prefix))
					return(serializedName);
			}
		}

		return(null);
	}

	public static void main(String[] args) {
		LearnSRRF learner = new LearnSRRF(args);
		learner.learn();
	}
}
