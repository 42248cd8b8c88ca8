package srrf;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.xml.sax.SAXException;

import stdata.schema.SchemaGraph;

/**
 * Command-line tool that averages the variable importance scores found under outputPrefix and
 * prints them.
 */
public class CalculateStatistics {
	
	JSAPResult config;
	SchemaGraph schema;
	
	
	public CalculateStatistics(String [] args) {
		SimpleJSAP parser = initializeParser(args);
		this.config = parseArgs(args, parser);
	}

	public CalculateStatistics() {
	}

	public SimpleJSAP initializeParser(String [] args) {
		SimpleJSAP parser = null;
		try {

			// outputPrefix is optional for the parser, so run() has to check it for null itself.
			parser = new SimpleJSAP( 
					"CalculateStatistics", 
					"Calculates statistics on a SRPT/SRRF3",
					new Parameter[] {
							new FlaggedOption( "schema", JSAP.STRING_PARSER, null, JSAP.REQUIRED, '\0', "schema", "required schema file describing the data"),
							new FlaggedOption( "outputPrefix", JSAP.STRING_PARSER, null, JSAP.NOT_REQUIRED, '\0', "outputPrefix", "prefix for the output file (including path)"),
							new FlaggedOption( "variableImportance", JSAP.BOOLEAN_PARSER, "false", JSAP.NOT_REQUIRED, '\0', "variableImportance", "boolean stating if the variable importance should be performed")
					}
			);
		}catch(JSAPException e) {
			e.printStackTrace();
			System.err.println("Error in the parser - exiting");
			System.exit(-1);
		}
		return parser;
	}

	/**
	 * messagePrinted() is true after a parse error or a help request, and in both cases the
	 * process exits with -1.
	 */
	public JSAPResult parseArgs(String[] args, SimpleJSAP parser) {
		JSAPResult config = parser.parse(args);
		if (parser.messagePrinted()) {
			System.exit(-1);
		}
		return config;
	}

	public void loadSchema() {
		String schemaFile = this.config.getString("schema");
		System.out.println("Loading in the schema file from " + schemaFile);
		try {
			this.schema = new SchemaGraph(schemaFile);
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
	
	/**
	 * Load scores from variable importance.
	 * 
	 * @param fileName
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public VariableImportanceScore[] loadScoresFromFile(String fileName) throws IOException, ClassNotFoundException {
		System.out.println("Reading scores from " + fileName);
		
		FileInputStream fileInputStream = new FileInputStream(fileName);
		try {
			// The 1 MiB buffer reduces small reads during deserialization.
			ObjectInputStream objectInputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream, 1048576));

			// The file must contain one serialized VariableImportanceScore array, or this cast throws.
			VariableImportanceScore []scores = (VariableImportanceScore []) objectInputStream.readObject();

			objectInputStream.close();

			return scores;
		} finally {
			fileInputStream.close();
		}
		
	}
	
	/**
	 * Load variable importance scores and calculate the average scores for each variable
	 * @return
	 */
	public VariableImportanceScore [] loadVIScores(String prefix) {

		//Lets find all the files in which the score file are stored
		File directory = new File(prefix);
		
		//Data structure to hold the old scores relevant to each attribute
		HashMap<VariableImportanceScoreKey, ArrayList<VariableImportanceScore>> scoresByVariable = new HashMap<VariableImportanceScoreKey, ArrayList<VariableImportanceScore>>();
		
		// null means the prefix is not a readable directory; an empty match list just yields no
		// scores.
		String scoreFiles [] = directory.list(new VIScoreFilter());
		if (scoreFiles == null) {
			System.err.println("Error: no VI score files found in " + prefix);
			System.exit(-1);
		}
		for(String scoreFile: scoreFiles) {
			try {
				VariableImportanceScore [] results = loadScoresFromFile(new File(directory, scoreFile).getPath());

				//To find them again lets key them by their name and the field we were trying to predict
				for(VariableImportanceScore result: results) {
					// Scores with the same item type and attribute name from different files are
					// pooled. This relies on the key's equals and hashCode.
					VariableImportanceScoreKey key = new VariableImportanceScoreKey(result.item.getType(), result.attribute.getName());
					ArrayList<VariableImportanceScore> scores;
					if(scoresByVariable.containsKey(key)) {
						scores = scoresByVariable.get(key);
					}else {
						scores = new ArrayList<VariableImportanceScore>();
						scoresByVariable.put(key,scores);
					}
					scores.add(result);

				}

			} catch (IOException e) {
				e.printStackTrace();
				System.exit(-1);
			}catch(ClassNotFoundException e) {
				e.printStackTrace();
				System.exit(-1);
			}			
		}
		
		//Ok. All the scores have been loaded.  Lets now loop through all the data keys and find the average of each score:
		
		ArrayList<VariableImportanceScore> averageScores = new ArrayList<VariableImportanceScore>();
		
		// The sorting below uses VariableImportanceScoreComparator because HashMap key order is
		// unspecified.
		for(VariableImportanceScoreKey key: scoresByVariable.keySet()) {
			//Loop through all the scores in this unique key.  Take the average to carry on.
			ArrayList<VariableImportanceScore> scores = scoresByVariable.get(key);
			
			//First we find the average of the scores:
			double scoreSum = 0.0;
			for(int s = 0; s < scores.size(); s++) {
				scoreSum += scores.get(s).score;
			}
			
			// Every list holds at least one score, so this never divides by zero. scoreSum is
			// reused to hold the mean; scores 0.2 and 0.4 give 0.3. No spread is computed in this
			// variant.
			scoreSum = scoreSum / scores.size();
			
			//Finally we write the average score object back:
			VariableImportanceScore averageScore = new VariableImportanceScore(scores.get(0).item, scores.get(0).attribute, scoreSum, 0.0);
			averageScores.add(averageScore);			
		}
		
		//Oh we need to sort them
		Collections.sort(averageScores, new VariableImportanceScoreComparator());
		
		//Finally return it to the calling code
		return averageScores.toArray(new VariableImportanceScore[averageScores.size()]);
	}
	
	public void run() {
		this.loadSchema();

		//First we're going to load the variable importance scores.
		//First check the result path isn't null
		String outputPrefix = this.config.getString("outputPrefix");
		// This is the only guard on the optional outputPrefix; without it, new File(null) would
		// throw.
		if(outputPrefix == null) {
			//Schema was valid but not path for output.  
			System.err.println("Error: you didn't specify a directory for variable importance data");
			System.exit(-1);
		}else {
			//Load the averaged scores and print them
			VariableImportanceScore [] averageScores = loadVIScores(outputPrefix);
			
			for(int s = 0; s < averageScores.length; s++) {
				//Print the score to the screen
				System.out.println(averageScores[s]);
			}
			
		}
		
	}

	public static void main(String[] args) {
		CalculateStatistics stats = new CalculateStatistics(args);
		stats.run();
	}
}
