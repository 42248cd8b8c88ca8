/*
 * Prints the three arguments: a serialized EnsembledNetwork file, an output path and an input CSV.
 * It loads the CSV, drops the named non-feature columns, deserializes the network, predicts "rain"
 * for every row and writes one prediction per line.
 */
package sebn;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class FullGridPredictions {
	
	public static void main(String[] args) throws ClassNotFoundException, IOException{
		
		System.out.println(args[0]);
		
		System.out.println(args[1]);
		
		System.out.println(args[2]);
		
		String networkfile = args[0];
		String outfile = args[1];
		
		BayesDatabase data = null;
		
		System.out.println("loadin");
		data = BayesDatabase.fromCSV(args[2],',',null);
		
		ArrayList<String> names = data.getAttributes();
		// Removing a name the CSV lacks returns false and leaves the list unchanged.
		names.remove("x");
		names.remove("y");
		names.remove("hour");
		names.remove("date");
		names.remove("flatIdx");
		names.remove("exceeds2.54");
		names.remove("exceeds6.35");
		names.remove("exceeds12.7");
		data = data.getSubsetDatabaseStrings(names);
		System.out.println(data.getNumberOfSamples());
		
		EnsembledNetwork ECBN = null;
		FileInputStream fis = null;
	    ObjectInputStream in = null;
	    fis = new FileInputStream(networkfile);
	    in = new ObjectInputStream(fis);
	    // Throws ClassCastException if the file holds any other type.
	    ECBN = (EnsembledNetwork) in.readObject();
	    in.close();
		
		ArrayList<Double> results = ECBN.getPredictions(data, "rain");
		
		BufferedWriter out=new BufferedWriter(new FileWriter(outfile));
		
		int count = 0;
		for (Double val : results){
			out.write(Double.toString(val));
			// The separator is written only between values, so three results give two newlines and
			// no trailing newline.
			if (count < results.size()-1){
				out.write("\n");
			}
			count++;
		}
		out.close();
	}
	
}
