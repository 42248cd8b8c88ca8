/*
 * Command-line entry point that parses options with JSAP, loads a training CSV directory and an
 * optional testing one, then for each run trains whichever model types are switched on, appends
 * each test score to a per-model text file and serializes each model to a per-run .dat file. The
 * constructor must parse options before train runs, since every later step reads the shared
 * config. Score files are emptied once before the run loop so results from all runs accumulate in
 * them.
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

public class ModelTrainer {
	/**
	 * Parsed options shared by train and every output helper; set once in the constructor.
	 */
	JSAPResult config;

	public ModelTrainer(String[] args) {
		SimpleJSAP parser = initializeParser(args);
		config = parseArgs(args, parser);
	}
	public JSAPResult parseArgs(String[] args,SimpleJSAP parser){		
		JSAPResult parserConfig = parser.parse(args);	

		// SimpleJSAP prints help or parse errors itself and reports that here; the program then
		// exits with status -1 instead of running with an incomplete config.
		if (parser.messagePrinted()){
			System.exit(-1);
		}
		return parserConfig;
	}
	
	public SimpleJSAP initializeParser(String[] args){
		SimpleJSAP parser = null;
		try {
			// Only className, which may be given several times as a list, and trainingData are
			// required; all other options are optional, many with the defaults shown here.
			parser = new SimpleJSAP(
					"ModelTrainer"
					,"Trains various SEBN models"
					,new Parameter[] {
							// FlaggedOption <ARGUMENT_NAME> (<TYPE>, <DEFAULT>, <REQUIRED>, <CLI_SHORT>, <CLI_LONG>, <DESCRIPTION>)
							new FlaggedOption("numModels"		, JSAP.INTEGER_PARSER	,"10"		, false	,'m', "numModels", "number of components in ensemble"),
							new FlaggedOption("numEnsembles"	, JSAP.INTEGER_PARSER	,"10"		, false	,'\0', "numEnsembles", "number of ensembles in final ensemble"),
							new FlaggedOption("numAttributes"	, JSAP.INTEGER_PARSER	,"5"		, false	,'n', "numAttributes", "number of attributes per model"),
							new FlaggedOption("emDelta"			, JSAP.DOUBLE_PARSER	,"0.001"	, false	,'d', "emDelta","Weight change cutoff for EM"),
							new FlaggedOption("minWeight"		, JSAP.DOUBLE_PARSER	,"0.000000001", false	,'w', "minWeight","Minimum weight allowed during EM"),
							new FlaggedOption("className"		, JSAP.STRING_PARSER	,null		, true	,'c', "className", "Name of target class").setList(true),
							new FlaggedOption("trainingData"	, JSAP.STRING_PARSER	,null		, true	,'\0', "trainingData","directory containing csv files used for training"),
							new FlaggedOption("testingData"		, JSAP.STRING_PARSER	,null		, false	,'\0', "testingData","directory containing csv files used for testing"),
							new FlaggedOption("trainingSplit"	, JSAP.DOUBLE_PARSER	,"0.5"		, false	,'t', "trainingSplit","% size of the test set"),
							new FlaggedOption("lambda"	, JSAP.DOUBLE_PARSER	,"0.01"		, false	,'\0', "lambda", "Tuning parameter for ridge regression"),
							new FlaggedOption("excluded", JSAP.STRING_PARSER ,null,false,'x',"excluded","Attribute names to be ignored"),
							new FlaggedOption("undersample"		, JSAP.DOUBLE_PARSER	,"0.0"		, false	,'r',"undersample", "% of positive cases to force the training dataset to"),
							new Switch("CardinalityPrior", 'a', "CardinalityPrior","For structure learning, use a cardinality prior"),
							new QualifiedSwitch("EdgePrior", JSAP.DOUBLE_PARSER, "0.5", false, 'e',
									"EdgePrior","For structure learning, use an edge existence prior (with the given expected edge probability)"),
							new Switch("UniformPrior", 'u', "UniformPrior","For structure learning, use a uniform structure prior (default choice)"),
							new FlaggedOption("runs",JSAP.INTEGER_PARSER,"1",false,'\0',"runs","run index used for the output file"),
							new FlaggedOption("outputPrefix", JSAP.STRING_PARSER	,null	, false	,'\0', "outputPrefix","prefix for the output file (including path)"),
							new FlaggedOption("temporalSignifier"	, JSAP.CHARACTER_PARSER	,"/"	, false	,'\0', "temporalSignifier","Char that prefixes variable names to indicate they are from a previous timestep"),
							new FlaggedOption("delimiter"	, JSAP.CHARACTER_PARSER	,","	, false	,'\0', "delimiter","Delimiter for data files, defaults to ,"),
							new Switch("EMSEBN", '0', "EMSEBN","Train a SEBN model using EM"),
							new Switch("SEBN", '1', "SEBN","Train a SEBN model without EM"),
							new Switch("ESEBN", '2', "ESEBN","Train an ensembled DEBN model"),
							new Switch("GMM", '3', "GMM","Train a conventional Gaussian Mixture Model"),
							new FlaggedOption("subsample"			, JSAP.DOUBLE_PARSER, "1.0", false, 's', "subsample")
					}
					);
		} catch (JSAPException e) {
			// A malformed parameter definition is reported and ends the program, so a null parser
			// is never returned.
			e.printStackTrace();
			System.err.println("Error in the parser - exiting");
			System.exit(-1);
		}
		
		return parser;
	}
	
	public static void main(String[] args) {

		ModelTrainer trainer = new ModelTrainer(args);
		
		try {
			trainer.train();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	
	
	private void train() throws IOException{
		String toIgnore=config.getString("excluded");
		String[] ignore=null;
		// The excluded list is comma separated, e.g. "a,b" names attributes a and b; it is passed
		// to both loaders and also used below to drop those columns.
		if(toIgnore!=null){
			ignore=config.getString("excluded").split(",");
		}
		
		char delimiter=config.getChar("delimiter");

		BayesDatabase data = BayesDatabase.fromDirectory(config.getString("trainingData"),config.getChar("temporalSignifier"), delimiter, ignore);

		BayesDatabase test=null;
		if(config.getString("testingData")!=null){
			test=BayesDatabase.fromDirectory(config.getString("testingData"),config.getChar("temporalSignifier"),delimiter, ignore);
		}

		String[] classNames = config.getStringArray("className");
		// Undersampling, when the fraction is positive, uses only the first class name and happens
		// before any train/test split, so a split test set is drawn from the undersampled data
		// too.
		if(config.getDouble("undersample")>0){
			System.out.println(classNames[0]);
			data = data.undersample(classNames[0], config.getDouble("undersample"),0.5,true);
		}
		System.out.println(data.getNumberOfSamples());
		
		if(ignore!=null){
			// Removing a name absent from the list leaves it unchanged; the testing data is cut to
			// the same columns so both sets share one attribute layout.
			ArrayList<String> toKeep=data.getAttributes();
			for(String attr:ignore){
				toKeep.remove(attr);
			}
			data=data.getSubsetDatabaseStrings(toKeep);
			if(test!=null){
				test=test.getSubsetDatabaseStrings(toKeep);
			}
			System.out.println(toKeep);
		}

		StatisticalTools tester = new GaussianTools();
		StructurePrior prior = new UniformPrior();
		
		int numModels = config.getInt("numModels");
		int numEnsembles = config.getInt("numEnsembles");
		int numAttributes = config.getInt("numAttributes");
		double delta = config.getDouble("emDelta");
		double minimumWeight = config.getDouble("minWeight");
		double subsample=config.getDouble("subsample");
		double lambda=config.getDouble("lambda");
		
		// The uniform prior is the default and the UniformPrior switch forces it; otherwise
		// CardinalityPrior wins over EdgePrior, so passing -a and -e together yields a cardinality
		// prior. EdgePrior's value defaults to 0.5.
		if(!config.getBoolean("UniformPrior")){
			if(config.getBoolean("CardinalityPrior")){
				prior = new CardinalityPrior();
			}
			else if(config.getBoolean("EdgePrior")){
				prior = new EdgeExistencePrior(config.getDouble("EdgePrior"));
			}
		}

		// Each enabled model's score file is emptied here, before the run loop, because
		// evaluateModel only appends.
		if(config.getBoolean("EMSEBN")){
			wipeOutputFile("EMSEBN");
		}
		if(config.getBoolean("SEBN")){
			wipeOutputFile("SEBN");
		}
		if(config.getBoolean("ESEBN")){
			wipeOutputFile("ESEBN");
		}
		if(config.getBoolean("GMM")){
			wipeOutputFile("GMM");
		}
		
		
		for(int i=0;i<config.getInt("runs");i++){
			BayesDatabase train;
			// Without a testing directory each run draws a fresh split using trainingSplit and
			// replaces test; with one, every run trains on all data and reuses the same test set.
			if(config.getString("testingData")==null){
				BayesDatabase[] split=data.splitDatabase(config.getDouble("trainingSplit"));
				train=split[0];
				test=split[1];
			}
			else{
				train=data;
			}
			
			if(config.getBoolean("EMSEBN")){
				// The EM ensemble's combining weights are then fitted by least squares with the
				// lambda option, using train for both data arguments.
				EnsembledNetwork emEnsemble = EnsembledNetwork.createGMM(train, prior, tester, numModels, numAttributes, classNames[0], delta, minimumWeight);
				emEnsemble.adjustWeightsLeastSquares(train,train,classNames[0],lambda);
				evaluateModel(emEnsemble,test,"EMSEBN");
				writeModel("EMSEBN",i,emEnsemble);
			}
			if(config.getBoolean("SEBN")){
				EnsembledNetwork ensemble = new EnsembledNetwork(train, prior, tester, numModels,numAttributes,classNames[0],subsample,"FAS");
				// Combining weights are fitted only when there is more than one model, on a bagged
				// sample whose size argument is 15*subsample, e.g. 15.0 at the default subsample
				// of 1.0.
				if(numModels>1){
					System.out.println("LSR on "+numModels+" models");
					BayesDatabase weightDat=train.getBaggedDatabase(15*subsample).in;
					ensemble.adjustWeightsLeastSquares(weightDat,weightDat,classNames[0],lambda);
				}
				evaluateModel(ensemble,test,"SEBN");
				writeModel("SEBN",i,ensemble);
			}
			if(config.getBoolean("ESEBN")){
				// The factory is given 5*subsample, e.g. 5.0 at the default subsample, alongside
				// the per-ensemble settings; numEnsembles is passed separately to
				// EnsembledPredictor.
				EnsembledNetworkFactory factory = new EnsembledNetworkFactory(tester, prior, numModels, numAttributes, subsample, 5*subsample, "FAS");
				EnsembledPredictor model = new EnsembledPredictor(factory,numEnsembles,train,classNames[0]);
				evaluateModel(model, test,"ESEBN");
				writeModel("ESEBN",i,model);
			}
			// Reassigning train below lasts only for this run, since train is declared inside the
			// loop; the GMM is still scored on the full test set.
			if(config.getBoolean("GMM")){
				// GMM replaces train with a subsample of itself and then runs EM on 10% of that
				// subsample.
				train=train.getSubsampledDatabase(subsample);
				MixtureModel dist = MixtureModel.expectationMaximization(numModels, numAttributes, train.getSubsampledDatabase(0.1), delta,minimumWeight,classNames[0]);
				evaluateModel(dist,test,"GMM");
				writeModel("GMM",i,dist);
			}


		}

	}

	/**
	 * Output path is outputPrefix+name+"_"+run+".dat", e.g. prefix "out/" for SEBN run 2 gives
	 * "out/SEBN_2.dat"; with no prefix, Java string concatenation yields "nullSEBN_2.dat". The
	 * model and everything it references must be Serializable.
	 */
	private void writeModel(String name,int i,Serializable model) throws IOException{
		String outpath=config.getString("outputPrefix");
		outpath+=name+"_"+i+".dat";
		System.out.println("writing "+outpath);
		FileOutputStream fos=null;
		ObjectOutputStream out=null;
		fos = new FileOutputStream(outpath);

		out = new ObjectOutputStream(fos);
		out.writeObject(model);

		out.close();
	}

	private void wipeOutputFile(String name) throws IOException{
		String outpath=config.getString("outputPrefix");
		outpath+=name+".txt";
		File f=new File(outpath);
		f.createNewFile();		

		// Opening without append truncates the file; createNewFile above only creates it when
		// absent, so either way the file ends up empty.
		BufferedWriter out = new BufferedWriter(new FileWriter(outpath));	
		out.write("");
		out.close();
	}

	/**
	 * Appends one score line per call to prefix+name+".txt", so after N runs the file holds N
	 * lines in run order; className is read here with getString, while train uses the array form.
	 */
	private void evaluateModel(Predictor model,BayesDatabase test,String name) throws IOException{
		double result=EvaluationTools.evaluate(model, test, config.getString("className"));
		String outpath=config.getString("outputPrefix");
		outpath+=name+".txt";
		System.out.println(outpath);
		BufferedWriter out = new BufferedWriter(new FileWriter(outpath,true));	
		out.write(result+"\n");
		out.close();
	}
	/**
	 * Casts model to EnsembledNetwork, so any other Predictor throws ClassCastException; unlike
	 * the other paths a "/" is inserted after the prefix, and one conditioned-PDF string is
	 * written per test record.
	 */
	private void writeSpatialPDF(Predictor model,BayesDatabase test,String[] kept,String name) throws IOException{
		EnsembledNetwork net=(EnsembledNetwork)model;
		ArrayList<String> keptList=new ArrayList<String>();
		for(String var:kept){
			keptList.add(var);
		}

		String outpath=config.getString("outputPrefix");
		outpath+="/"+name+"_PDF.txt";
		System.out.println(outpath);
		BufferedWriter out = new BufferedWriter(new FileWriter(outpath));	
		for(int i=0;i<test.getNumberOfSamples();i++){
			BayesDatabase next=test.getRecord(i);
			out.write(net.writeConditionedPDFs(next, keptList));
		}
		out.close();
	}
	private void writeVarImportance(String name,HashMap<String,Double> importance) throws IOException{
		String outpath=config.getString("outputPrefix");
		outpath+=name+"_importance.txt";
		System.out.println(outpath);
		BufferedWriter out = new BufferedWriter(new FileWriter(outpath,true));	
		// Writes entries as key:value; on one line ended by a newline, appending so each call adds
		// a line; entry order follows HashMap iteration and is not fixed.
		for(String key:importance.keySet()){
			out.write(key+":"+importance.get(key)+";");
		}
		out.write("\n");
		out.close();
	}
}
