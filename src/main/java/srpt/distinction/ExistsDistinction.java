package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.schema.SchemaGraph;

public class ExistsDistinction extends Distinction {
	/**
	 * Make a random Exists distinction based on the possible types that are present
	 * @param schema
	 * @param random
	 */
	public ExistsDistinction(SchemaGraph schema, Random random) {
		// A coin flip chooses object or relation, and then a type of that kind is drawn from the
		// schema.
		isObject = random.nextBoolean();
		type = schema.getRandomItem(isObject, random);
		saveMatches = false;
		distinctionType = DistinctionType.Exists;
	}
	
	/**
	 * This is used when we know precisely which distinction we want (e.g., from an interface)
	 * @param isObject
	 * @param type
	 */
	public ExistsDistinction(boolean isObject, String type) {
		this.isObject = isObject;
		this.type = type;
		saveMatches = false;
		distinctionType = DistinctionType.Exists;
	}
	
	@Override
	/**
	 * Split the data into the positive and negative set based on distinction parameters
	 * @return array list of the positive (set 1) and negative (set 2)
	 */
	public ArrayList<Data> splitData(Data data) {
		// Only yes and no sets are returned. Unlike the field distinctions, there is no error set.
		ArrayList<Data> splitData = new ArrayList<Data>();
		// positive and negative sets (assume no invalid data here)
		Data yesData = new Data(); 
		Data noData = new Data(); 
		
		if (saveMatches) {
			matchingItems = new HashMap<>();
		}
		
		for (STGraphInterface graph : data.getGraphs()) {
			// A null list means the graph has no item of this type. Any non-null list, even an
			// empty one, puts the graph in the yes set.
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
			if (items != null) {
				if (saveMatches) {
					matchingItems.put(graph, items);
				}
				yesData.addGraphNoChecks(graph);
			} else {   
				noData.addGraphNoChecks(graph);
			}
		}
		splitData.add(yesData);
		splitData.add(noData);
		
		return splitData;
	}

	@Override
	public String toString() {		
		String str = "Does";
		if (isObject) {
			str += " an object";
		} else {
			str += " a relation";
		}
		str += " of type " + type + " exist?";
		
		return str;
	}
	
	/**
	 * One distinction per object or relation type in the schema.
	 */
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		// Existence is a property of the object or relation types. 
		// Each type can generate a distinction
		return schema.getAllItems().size();
	}
}
