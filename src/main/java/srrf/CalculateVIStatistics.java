package srrf;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.xml.sax.SAXException;

import stdata.schema.SchemaGraph;

/**
 * Command-line tool that averages the variable importance scores under dataPath, adds their
 * standard deviation, prints them and writes them to a CSV file.
 */
public class CalculateVIStatistics {

	JSAPResult config;
	SchemaGraph schema;
	
	
	public CalculateVIStatistics(String [] args) {
		SimpleJSAP parser = initializeParser(args);
		this.config = parseArgs(args, parser);
	}

	public CalculateVIStatistics() {
	}

	public SimpleJSAP initializeParser(String [] args) {
		SimpleJSAP parser = null;
		try {

			// All options are required and long-form only ('\0' means no short flag).
			parser = new SimpleJSAP( 
					"CalculateStatistics", 
					"Calculates statistics on a SRPT/SRRF3",
					new Parameter[] {
							new FlaggedOption( "schema", JSAP.STRING_PARSER, null, JSAP.REQUIRED, '\0', "schema", "required schema file describing the data"),
							new FlaggedOption( "dataPath", JSAP.STRING_PARSER, null, JSAP.REQUIRED, '\0', "dataPath", "directory containing the variable importance scores"),
							new FlaggedOption( "outputName", JSAP.STRING_PARSER, null, JSAP.REQUIRED, '\0', "outputName", "Name of the file except for the extension")
					}
			);
		}catch(JSAPException e) {
			e.printStackTrace();
			System.err.println("Error in the parser - exiting");
			System.exit(-1);
		}
		return parser;
	}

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
			// The 1 MiB buffer reduces small reads while deserializing the score array.
			ObjectInputStream objectInputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream, 1048576));

			// Only a single serialized VariableImportanceScore array is accepted; any other object
			// makes the cast throw.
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
		
		// null is returned only for an unreadable or non-directory path; a directory without score
		// files gives an empty array and an empty CSV.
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
					// Entries from all files with equal item type and attribute name share one
					// list. This depends on the key's equals and hashCode.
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
		
		// Iteration order is unspecified, hence the sort afterwards; each list has at least one
		// score.
		for(VariableImportanceScoreKey key: scoresByVariable.keySet()) {
			//Loop through all the scores in this unique key.  Take the average to carry on.
			ArrayList<VariableImportanceScore> scores = scoresByVariable.get(key);
			
			//First we find the average of the scores:
			double scoreSum = 0.0;
			for(int s = 0; s < scores.size(); s++) {
				scoreSum += scores.get(s).score;
			}
			
			double scoreAverage = scoreSum / scores.size();
			
			//Now we find the std
			double std = 0.0;
			for(int s = 0; s < scores.size(); s++) {
				double thisScore = (scores.get(s).score - scoreAverage) * (scores.get(s).score - scoreAverage);
				std += thisScore;
			}
			// This is the population standard deviation (divided by n). Scores 2 and 4 give mean 3
			// and std 1.
			std = std / (double)scores.size();
			std = Math.sqrt(std);
			
			
			//Finally we write the average score object back:
			VariableImportanceScore averageScore = new VariableImportanceScore(scores.get(0).item, scores.get(0).attribute, scoreAverage, std);
			averageScores.add(averageScore);			
		}
		
		//Oh we need to sort them
		Collections.sort(averageScores);
		
		//Finally return it to the calling code
		return averageScores.toArray(new VariableImportanceScore[averageScores.size()]);
	}
	
	public void run() {
		this.loadSchema();

		//First we're going to load the variable importance scores.
		//First check the result path isn't null
		String dataPath = this.config.getString("dataPath");
		// dataPath is marked required, so parsing has already exited if it is absent.
		if(dataPath == null) {
			//Schema was valid but not path for output.  
			System.err.println("Error: you didn't specify a directory for variable importance data");
			System.exit(-1);
		}else {
			//Load the averaged scores and output the csv file.
			VariableImportanceScore [] averageScores = loadVIScores(dataPath);
			
			for(int s = 0; s < averageScores.length; s++) {
				//Print the score to the screen
				System.out.println(averageScores[s]);
			}
			try {
				BufferedWriter writer = new BufferedWriter(new FileWriter(this.config.getString("outputName") + ".csv"));
				// The header comes from the first score, so an empty result writes an empty file
				// with no header.
				if (averageScores.length > 0) {
					writer.write(averageScores[0].getCSVHeader());
				}
				for(int s = 0; s < averageScores.length; s++) {
					// Rows are written back to back, and nothing is added between them here.
					writer.write(averageScores[s].toCSV());
				}
				writer.close();
			} catch (IOException e) {
				// A write failure is reported without exiting; the scores have already been
				// printed.
				System.err.println("Error writing out to csv file");
				e.printStackTrace();
			}
		}
		
	}

	public static void main(String[] args) {
		CalculateVIStatistics stats = new CalculateVIStatistics(args);
		stats.run();
	}
}
