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
import java.util.Map;

import org.xml.sax.SAXException;

import srpt.distinction.DistinctionType;

import stdata.DuplicateItemException;
import stdata.schema.SchemaGraph;

/**
 * Command-line tool that loads a schema and a serialized SRRF, then prints each distinction type's
 * count and percentage and writes the counts to a two-row CSV file.
 */
public class CalculateForestStatistics {

	JSAPResult config;
	SchemaGraph schema;
	
	
	public CalculateForestStatistics(String [] args) {
		SimpleJSAP parser = initializeParser(args);
		this.config = parseArgs(args, parser);
	}

	public CalculateForestStatistics() {
	}

	public SimpleJSAP initializeParser(String [] args) {
		SimpleJSAP parser = null;
		try {

			// All three options are required and have no short flag ('\0'), so they can only be
			// given in long form, e.g. --forestFile.
			parser = new SimpleJSAP( 
					"CalculateStatistics", 
					"Calculates statistics on a SRPT/SRRF3",
					new Parameter[] {
							new FlaggedOption( "schema", JSAP.STRING_PARSER, null, JSAP.REQUIRED, '\0', "schema", "required schema file describing the data"),
							new FlaggedOption( "forestFile", JSAP.STRING_PARSER, null, JSAP.REQUIRED, '\0', "forestFile", "file containing the saved SRRF"),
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
		// This is true when parsing failed or help was requested, and in both cases the tool stops
		// with status -1.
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
			// The 1048576-byte (1 MiB) buffer cuts down on small reads while the object graph is
			// deserialized.
			ObjectInputStream objectInputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream, 1048576));

			// The file must hold one serialized VariableImportanceScore array; any other top-level
			// object makes this cast throw.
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
		
		// list() returns null only when the path is not a readable directory. An existing
		// directory with no matching files gives an empty array, and the method then returns an
		// empty result.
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
					// Scores from every file that share item type and attribute name go into one
					// list. This merging relies on the key's equals and hashCode.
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
		
		// HashMap iteration order is unspecified, which is why the averages are sorted before they
		// are returned.
		for(VariableImportanceScoreKey key: scoresByVariable.keySet()) {
			//Loop through all the scores in this unique key.  Take the average to carry on.
			ArrayList<VariableImportanceScore> scores = scoresByVariable.get(key);
			
			//First we find the average of the scores:
			double scoreSum = 0.0;
			for(int s = 0; s < scores.size(); s++) {
				scoreSum += scores.get(s).score;
			}
			
			// Each list gets an element as soon as it is created, so the size is at least 1 here
			// and the division is never by zero.
			double scoreAverage = scoreSum / scores.size();
			
			//Now we find the std
			double std = 0.0;
			for(int s = 0; s < scores.size(); s++) {
				double thisScore = (scores.get(s).score - scoreAverage) * (scores.get(s).score - scoreAverage);
				std += thisScore;
			}
			// This divides by n, not n-1, giving the population standard deviation. For scores 2
			// and 4, the mean is 3, the squared deviations sum to 2, 2/2 = 1, and the std is 1.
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


		String modelName = this.config.getString("forestFile");
		SRRF forest = new SRRF();
		try {
			// Any failure while loading the forest stops the tool, because there is nothing to
			// count without it.
			forest.loadForestFromSerializedFile(modelName);
		} catch (IOException e) {
			System.out.println("Error loading forest from file " + modelName + ". Exiting.");
			e.printStackTrace();
			System.exit(-1);
		} catch (ClassNotFoundException e) {
			System.out.println("Error loading forest from file " + modelName+ ". Exiting.");
			e.printStackTrace();
			System.exit(-1);
		} catch (DuplicateItemException e) {
			System.out.println("Error loading forest from file " + modelName+ ". Exiting.");
			e.printStackTrace();
			System.exit(-1);
		}
		
		//Now the forest is loaded, we can calculate the distinction types.
		Map<DistinctionType, Integer> distinctionStatistics = forest.calculateDistinctionCounts();
		
		int total = 0;
		// The map needs an entry for every DistinctionType; a missing one unboxes null and throws.
		for(DistinctionType type: DistinctionType.values()) {
			total += distinctionStatistics.get(type);
		}
		
		for(DistinctionType type: DistinctionType.values()) {
			// For counts 3 and 1, the total is 4, giving 75.0 and 25.0. If every count is 0, this
			// prints NaN.
			double perc = ((double)distinctionStatistics.get(type) / (double)total) * 100.0;
			System.out.println(type + " has " + distinctionStatistics.get(type) + " occurrences (" + perc + " %) in the srrf");
		}
		
		try {
			// FileWriter replaces any existing file with this name.
			BufferedWriter writer = new BufferedWriter(new FileWriter(this.config.getString("outputName") + ".csv"));
			//First is column names 
			for(DistinctionType type: DistinctionType.values()) {
				// Header and value rows both walk values() in the same order, so the columns line
				// up. Every cell, including the last, is followed by ", ".
				writer.write(type + ", ");
			}
			writer.write("\n");
			//Now the vales
			for(DistinctionType type: DistinctionType.values()) {
				writer.write(distinctionStatistics.get(type) + ", ");
			}			
			writer.write("\n");
			writer.close();
		} catch (IOException e) {
			System.err.println("Error writing out to csv file");
			e.printStackTrace();
		}		
	}

	public static void main(String[] args) {
		CalculateForestStatistics stats = new CalculateForestStatistics(args);
		stats.run();
	}
}
