package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.schema.SchemaGraph;

public class TemporalExistsDistinction extends Distinction {
	
	int time; // can we find an item(temporal)/ relationship(temporal) that exists for >= this amount of time?
	
	public TemporalExistsDistinction(SchemaGraph schema, Random random) {
		isObject = random.nextBoolean(); // true means we're looking for an object with this distinction, false means a relation
		type = schema.getRandomItem(isObject, random); // the type of object or relation to look for
		int maxTime = schema.getMaxTime(); 
		// nextInt yields 0 to maxTime - 1 and throws if maxTime is not positive. A threshold of 0
		// accepts any item whose total time is non-negative.
		time = random.nextInt(maxTime); // time should be less than the max time in the schema
		distinctionType = DistinctionType.TemporalExists;
	}
	
	public TemporalExistsDistinction(boolean isObject, String type, int time) {
		distinctionType = DistinctionType.TemporalExists;
		this.isObject = isObject;
		this.type = type;
		this.time = time;
	}

	@Override
	public ArrayList<Data> splitData(Data data) {
		// Branch order is yes, no, error. Callers read the result by those positions.
		ArrayList<Data> splitData = new ArrayList<Data>(3);
		Data yesData = new Data();
		Data noData = new Data();
		Data errData = new Data();
		if (saveMatches) {
			// A fresh map each call keeps matches from an earlier split out of this one.
			matchingItems = new HashMap<STGraphInterface,ArrayList<? extends STItem>>();
		}
		for (STGraphInterface graph : data.getGraphs()) {
			ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
			// A graph with no items of this type goes to error. A non-null empty list goes to no.
			if (items == null) {
				errData.addGraphNoChecks(graph); 
			} else {
				boolean found = false;
				ArrayList<STItem> matchesForGraph = new ArrayList<STItem>(); // may be empty
				for (STItem item : items) {
					if (item.getTotalTime() >= time) {
						// case: true positive
						if (saveMatches) {
							matchesForGraph.add(item);
						}
						found = true;
					}
					// Without saving matches, the first qualifying item decides the graph.
					if (found && !saveMatches) { 						
						// don't do unnecessary work if we don't have to save all of the matches
						break;
					}
				}
				if (found) {
					yesData.addGraphNoChecks(graph);
					if (saveMatches) {
						matchingItems.put(graph, matchesForGraph);
					}
				} else {
					// case: false negative 
					noData.addGraphNoChecks(graph);
				}
			}
		}
		splitData.add(yesData);
		splitData.add(noData);
		splitData.add(errData);
		return splitData;
	}
	
	@Override
	public String toString() {
		String str = "Does ";
		if (isObject) {
			str += "an object of type " + type;
		}
		else {
			str += "a relation of type " + type;
		}
		str += " exist for at least " + time + " steps?";
		return str;
	}

	@SuppressWarnings("rawtypes")
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
		// One candidate per item type per threshold. For example, 4 item types and max time 10
		// give 40.
		return schema.getAllItems().size() * schema.getMaxTime();
	}	
}
