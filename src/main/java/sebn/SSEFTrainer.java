/*
 * Builds the command-line options, trains the selected models on CSV data and writes their results
 * to files named from outputPrefix. The constructor parses the arguments into config, which every
 * later method reads. train loads and joins the training files, picks the structure prior, then
 * for each run splits or reuses a test set and trains each model type that was switched on.
 * evaluateModel appends one score per run to a text file that wipeOutputFile empties beforehand.
 * writeModel serializes each trained model with Java object serialization.
 */
package sebn;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.QualifiedSwitch;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import sebn.statistics.GaussianTools;
import sebn.statistics.StatisticalTools;
import sebn.structure.CardinalityPrior;
import sebn.structure.EdgeExistencePrior;
import sebn.structure.MixtureModel;
import sebn.structure.StructurePrior;
import sebn.structure.UniformPrior;

/**
 * Command line trainer for SEBN (with or without EM) and Gaussian mixture models.
 *
 */
public class SSEFTrainer {
	
	/**
	 * Parsed options, set once in the constructor and read by all later methods.
	 */
	JSAPResult config;

	/**
	 * @param args command line args, that get strings from the config options
	 */
	public SSEFTrainer(String[] args) {
		super();
		// The parser must be built before parsing; initializeParser exits the process if JSAP
		// rejects the option definitions.
		SimpleJSAP parser = initializeParser(args);
		config = parseArgs(args, parser);
	}
	/**
	 * execute the parser and stops the code if any -h calls are made.
	 * @param args -  the command line args
	 * @param parser - configured parser
	 * @return the parsed configuration
	 */
	public JSAPResult parseArgs(String args[], SimpleJSAP parser){
		JSAPResult parserConfig = parser.parse(args);
		// SimpleJSAP prints a message for help requests and for bad or missing arguments, so any
		// printed message ends the program with status -1.
		if (parser.messagePrinted()){
			System.exit(-1);
		}
		return parserConfig;
	}
	/**
	 * Initialize the JSAP class, which will process the command line options.  The non flagged options are still listed to automatically get -help
	 * @param args
	 * @return JSAP parser, configured
	 */
	public SimpleJSAP initializeParser(String[] args) {
		SimpleJSAP parser = null;
		try {
			// className is a list option; train uses only its first entry. Of the model switches,
			// only EMSEBN, SEBN, Logistic and GMM pick what to train; FAS is the search type
			// unless MMHC is set, and LSR adds weight fitting to SEBN.
			parser = new SimpleJSAP( "ModelTrainer", "Trains various SEBN models",
			new Parameter[] {
					  new FlaggedOption("numModels", JSAP.INTEGER_PARSER, "10", false, 'm',"numModels", "number of components in ensemble"),
					  new FlaggedOption("numAttributes", JSAP.INTEGER_PARSER, "5", false, 'n',"numAttributes", "number of attributes per model"),
					  new FlaggedOption("emDelta", JSAP.DOUBLE_PARSER, "0.001", false, 'd', "emDelta", "Weight change cutoff for EM"),
					  new FlaggedOption("minWeight", JSAP.DOUBLE_PARSER, "0.000000001", false, 'w', "minWeight", "Minimum weight allowed during EM"),
					  new FlaggedOption("className", JSAP.STRING_PARSER, null, true, 'c', "className","Name of target class").setList(true),
					  new FlaggedOption("trainingData", JSAP.STRING_PARSER, null, true, '\0', "trainingData","directory containing csv files used for training"),
					  new FlaggedOption("testingData", JSAP.STRING_PARSER, null, false, '\0', "testingData","directory containing csv files used for testing"),
					  new FlaggedOption("trainingSplit", JSAP.DOUBLE_PARSER, "0.5", false, 't', "trainingSplit", "% size of the test set"),
					  new FlaggedOption("lambda", JSAP.DOUBLE_PARSER, "0.01", false, '\0', "lambda", "Tuning parameter for ridge regression"),
					  new FlaggedOption("excluded", JSAP.STRING_PARSER, null, false, 'x', "excluded", "Attribute names to be ignored"),
					  new FlaggedOption("undersample", JSAP.DOUBLE_PARSER, "0.0", false, 'r', "undersample", "% of positive cases to force the training dataset to"),
					  new Switch( "CardinalityPrior", 'a', "CardinalityPrior", "For structure learning, use a cardinality prior" ),
					  new QualifiedSwitch( "EdgePrior", JSAP.DOUBLE_PARSER, "0.5", false, 'e', "EdgePrior", "For structure learning, use an edge existence prior (with the given expected edge probability)" ),
					  new Switch( "UniformPrior", 'u', "UniformPrior", "For structure learning, use a uniform structure prior (default choice)" ),
					  new FlaggedOption("runs", JSAP.INTEGER_PARSER, "1", false, '\0', "runs", "run index used for the output file"),
					  new FlaggedOption("outputPrefix", JSAP.STRING_PARSER, null, false, '\0', "outputPrefix", "prefix for the output file (including path)"),
					  new FlaggedOption("temporalSignifier", JSAP.CHARACTER_PARSER, "/", false, '\0', "temporalSignifier", "Char that prefixes variable names to indicate they are from a previous timestep"),
					  new FlaggedOption("delimiter", JSAP.CHARACTER_PARSER, ",", false, '\0', "delimiter", "Delimiter for data files, defaults to ,"),
					  new Switch( "EMSEBN", '0', "EMSEBN","Train a SEBN model using EM"),
					  new Switch( "SEBN", '1', "SEBN","Train a SEBN model without EM"),
					  new Switch( "Logistic", '2', "Logistic","Train a Logistic SEBN model"),
					  new Switch( "GMM", '3', "GMM","Train a conventional Gaussian Mixture Model"),
					  new Switch( "FAS", '4', "FAS","Use FAS"),
					  new Switch( "MMHC", '5', "MMHC","Use MMHC"),
					  new Switch( "LSR", '6', "LSR","Use LSR"),					  
					  new FlaggedOption("subsample", JSAP.DOUBLE_PARSER, "1.0", false, 's', "subsample")
					  }
			);
		} catch (JSAPException e) {
			e.printStackTrace();
			System.err.println("Error in the parser - exiting");
			System.exit(-1);
		}
		return parser;
	}

	public static void main(String[] args) {
		SSEFTrainer trainer = new SSEFTrainer(args);
		try {
			trainer.train();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void train() throws IOException {
		ArrayList<BayesDatabase> databases = new ArrayList<BayesDatabase>();
		int splitsPerDay = 1;
		// trainingData may be a directory, whose .csv files are all loaded, or a single file,
		// which is loaded as is.
		File folder = new File(config.getString("trainingData"));
		File[] files = null;

		if (folder.isDirectory()) {
			files = folder.listFiles(new FileFilter() {
                                public boolean accept(File pathname) {
                                  // Every entry in the directory is printed while filtering,
                                  // including the ones that are not kept.
                                  System.out.println(pathname.getName());
                                  return  pathname.getName().endsWith(".csv");
                                }
	                        });
		} else {
			files = new File[1];
			files[0] = folder;
		}
		String toIgnore = config.getString("excluded");
		String[] ignore = null;
		if(toIgnore != null) {
			ignore = config.getString("excluded").split(",");
		}

		BayesDatabase temp = null;
		BayesDatabase data = null, test = null;
		if(config.getString("testingData") != null) {
			// The testing file is always read with a comma delimiter, whatever the delimiter
			// option is.
			test = BayesDatabase.fromCSV(config.getString("testingData"), config.getChar("temporalSignifier"), ',', ignore);
		}
		int index = 0;
		try {
			for (; index < files.length; index++) {
				// With splitsPerDay at 1, every index takes this branch, so each file becomes its
				// own database and the previous one is stored; a value of 3 would instead merge
				// files 0 to 2 into one database through the joining constructor.
				if (index % splitsPerDay == 0) {
					if (index!=0) {
						System.out.println(index);
						databases.add(data);
					}
					data = BayesDatabase.fromCSV(files[index].getPath(), config.getChar("temporalSignifier"), config.getChar("delimiter"), ignore);
				} else {
					System.out.println(index);
					temp = BayesDatabase.fromCSV(files[index].getPath(), config.getChar("temporalSignifier"), config.getChar("delimiter"), ignore);
					data = new BayesDatabase(data, temp);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("files were: ");
			System.err.println(files[index]);
			if (index > 0)
				System.err.println(files[index - 1]);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			System.err.println("files were: ");
			System.err.println(files[index]);
			if (index > 0)
				System.err.println(files[index - 1]);
			throw e;
		}
		String[] classNames = config.getStringArray("className");
		//keep any leftover data
		databases.add(data);
		// train on every collected database
		data = databases.get(0);
		// Joins all databases in order, so files A, B and C become ((A, B), C).
		for (int j = 1; j < databases.size(); j++) data = new BayesDatabase(data, databases.get(j));
		StatisticalTools tester = new GaussianTools();
		StructurePrior prior = new UniformPrior();
		int numModels = config.getInt("numModels");
		int numAttributes = config.getInt("numAttributes");
		double delta = config.getDouble("emDelta");
		double minimumWeight = config.getDouble("minWeight");
        double subsample = config.getDouble("subsample");
		double lambda = config.getDouble("lambda");
		// Without MMHC, the search type stays FAS whether or not the FAS switch is given.
		String searchtype = "FAS";
		if (config.getBoolean("MMHC")) {
		    searchtype = "MMHC";
		}
		// UniformPrior overrides the other prior switches; otherwise CardinalityPrior wins over
		// EdgePrior when both are given.
		if (!config.getBoolean("UniformPrior")) {
		    if (config.getBoolean("CardinalityPrior")) {
		        prior = new CardinalityPrior();
		    } else if (config.getBoolean("EdgePrior")) {
		        prior = new EdgeExistencePrior(config.getDouble("EdgePrior"));
		    }
		}
		// Score files are emptied once before the runs because evaluateModel appends one line per
		// run.
		if (config.getBoolean("EMSEBN")) this.wipeOutputFile("EMSEBN");
		if (config.getBoolean("SEBN")) this.wipeOutputFile("SEBN");
		if (config.getBoolean("Logistic")) this.wipeOutputFile("Logistic");
		if (config.getBoolean("GMM")) this.wipeOutputFile("GMM");
		for (int i=0; i<config.getInt("runs"); i++) {
			BayesDatabase train = data;
			ArrayList<String> toKeep = new ArrayList<String>();
			
			// Without a testing file, each run splits a test set of trainingSplit off the data.
			if (config.getString("testingData") == null) {
				// Each run draws a new split, so runs are scored on different test sets; with a
				// testingData file, every run reuses the same test set.
				BayesDatabase[] split = data.splitDatabase(config.getDouble("trainingSplit"));
				train = split[0];
				test = split[1];
			}
			//if ignore == null, don't modify the training database at all
			if (ignore != null) {
				// toKeep is every attribute of the full data minus the excluded names, and the
				// same subset is applied to train and test so their columns match.
				toKeep = data.getAttributes();
				for (String attr: ignore) {
					toKeep.remove(attr);
				}
				train = train.getSubsetDatabaseStrings(toKeep);
				test = test.getSubsetDatabaseStrings(toKeep);
				System.out.println(toKeep);
			}
			System.out.println(train.getNumberOfSamples() + "," + test.getNumberOfSamples());
			if (config.getBoolean("EMSEBN")) {
				BayesDatabase emTrain = train.getSubsampledDatabase(subsample);
				// EM training uses the subsampled training set and only the first class name.
				EnsembledNetwork emEnsemble = EnsembledNetwork.createGMM(emTrain, prior, tester, numModels, numAttributes, classNames[0], delta, minimumWeight);
				evaluateModel(emEnsemble, test, "EMSEBN");
				writeModel("EMSEBN", i, emEnsemble);
			}
			if (config.getBoolean("SEBN")) {
                System.out.println(subsample);
				// The subsample value is divided by the number of training samples: with the
				// default 1.0 and 200 samples, this passes 0.005.
				EnsembledNetwork ensemble = new EnsembledNetwork(train, prior, tester, numModels, numAttributes, classNames[0], subsample/train.getNumberOfSamples(), searchtype);
				// Least-squares weighting runs only for more than one component, and it fits the
				// weights on a 5% subsample that is passed as both arguments.
				if (numModels > 1 && config.getBoolean("LSR")) {
					System.out.println("LSR on " + numModels + " models");
                    BayesDatabase weightDat = train.getSubsampledDatabase(0.05);
                    ensemble.adjustWeightsLeastSquares(weightDat, weightDat, classNames[0], lambda);
                }
				fullGridPrediction(ensemble, test, config.getString("outputPrefix") + "fullgrid.txt", classNames[0]);
				evaluateModel(ensemble, test, "SEBN");
				writeModel("SEBN", i, ensemble);
			}				
			if (config.getBoolean("Logistic")) {
				LogisticRegressionEnsemble logistic = new LogisticRegressionEnsemble(train, prior, tester, numModels, numAttributes, classNames[0]);
				evaluateModel(logistic, test, "Logistic");
				writeModel("Logistic", i, logistic);
			}
			if (config.getBoolean("GMM")) {
				System.out.println(train.getAttributes());
				// Reassigning train only affects this run, because train is reset to data or a new
				// split at the start of the next run.
				train = train.getSubsampledDatabase(subsample);
				System.out.println(train.getAttributes());
				MixtureModel dist = MixtureModel.expectationMaximization(numModels, numAttributes, train, delta, minimumWeight, classNames[0]);
				evaluateModel(dist, test, "GMM");
				writeModel("GMM", i, dist);
			}
		}
	}
	
	/**
	 * Writes one residual per prediction, the record's accppt_overall_mean value minus the
	 * prediction, so the database must contain that column. The file is overwritten, so only the
	 * last run's residuals remain.
	 */
	private void fullGridPrediction(Predictor model, BayesDatabase fullgrid, String outpath, String className) throws IOException  {
		ArrayList<Double> predictions = model.getPredictions(fullgrid, className);
		System.out.println(outpath);
		BufferedWriter out = new BufferedWriter(new FileWriter(outpath));
		for(int i=0; i<predictions.size(); i++) {
			double value = fullgrid.getRecord(i).getMatrix().get(0, fullgrid.getAttributeIndex("accppt_overall_mean"));
			value -= predictions.get(i);
			out.write(value + "\n");
		}
		out.close();
	}
	
	private void writeModel(String name, int i, Serializable model) throws IOException{
		String outpath = config.getString("outputPrefix");
		// With prefix "out/", SEBN and run 2, this gives "out/SEBN_2.dat".
		outpath = outpath + name + "_" + i +".dat";    
		System.out.println("writing " + outpath);
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		fos = new FileOutputStream(outpath);
		out = new ObjectOutputStream(fos);
		out.writeObject(model);
		out.close();
	}

	private void wipeOutputFile(String name) throws IOException {
		String outpath = config.getString("outputPrefix");
		outpath = outpath + name + ".txt";    
		File f = new File(outpath);
		// Opening the FileWriter without append truncates the file, so an existing score file is
		// emptied.
		f.createNewFile();
		BufferedWriter out = new BufferedWriter(new FileWriter(outpath));
		out.write("");
		out.close();
	}
	
	private void evaluateModel(Predictor model, BayesDatabase test, String name) throws IOException {
		double result = EvaluationTools.evaluate(model, test, config.getString("className"));
		String outpath = config.getString("outputPrefix");
		outpath = outpath + name + ".txt";    
		System.out.println(outpath);
		// Append mode keeps earlier runs' scores, one line per run.
		BufferedWriter out = new BufferedWriter(new FileWriter(outpath, true));
		out.write(result + "\n");
		out.close();
	}
	
	private void writeSpatialPDF(Predictor model, BayesDatabase test, String[] kept, String name) throws IOException  {
		// Only works for an EnsembledNetwork; any other Predictor throws ClassCastException here.
		EnsembledNetwork net = (EnsembledNetwork) model;
		ArrayList<String> keptList = new ArrayList<String>();
		for(String var: kept) {keptList.add(var);}
		String outpath = config.getString("outputPrefix");
		// Unlike the other outputs, a "/" is inserted between the prefix and the name.
		outpath = outpath + "/" + name + "_PDF.txt";    
		System.out.println(outpath);
		BufferedWriter out = new BufferedWriter(new FileWriter(outpath));
		// Writes the conditioned PDFs of each test record in turn, one record per call.
		for(int i=0; i< test.getNumberOfSamples(); i++) {
			BayesDatabase next = test.getRecord(i);
			out.write(net.writeConditionedPDFs(next, keptList));
		}
		out.close();
	}
	
	private void writeVarImportance(String name, HashMap<String, ArrayList<Double>> importance) throws IOException {
		String outpath = config.getString("outputPrefix");
		outpath = outpath + name + "_importance.txt";    
		System.out.println(outpath);
		BufferedWriter out = new BufferedWriter(new FileWriter(outpath, true));
		//get standard error to look at significance
		for(String key: importance.keySet()) {
			// For each variable, computes a z score, the mean of its values divided by their
			// standard deviation over the square root of n-1, and writes it as key:z; with all
			// variables on one line.
			double mean = 0;
			for(double error: importance.get(key)) {
				mean += error;
			}
			mean /= importance.get(key).size();
			double sse = 0;
			for(double error: importance.get(key)) {
				sse += (error-mean)*(error-mean);
			}
			sse /= (importance.get(key).size()-1);
			sse = Math.sqrt(sse);
			// For values 1, 2 and 3: the mean is 2, the variance is 2/2 = 1, the deviation is 1,
			// dividing by the square root of 2 gives 0.707, and z is 2.83. A single value gives
			// 0/0 here, so z becomes NaN.
			sse /= Math.sqrt(importance.get(key).size()-1);
			double z = mean/sse;
			out.write(key + ":" + z + ";");
		}
		out.write("\n");
		out.close();
	}

}
