package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.DuplicateItemException;
import stdata.STAttribute;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.attribute.FieldAttribute;
import stdata.schema.SchemaGraph;

/**
 * This distinction splits data into groups based on whether a field is within
 * a certain distance of another non-matching field for a minimum number
 * of timesteps.
 */
public class FieldDistanceRelationshipDistinction extends Distinction {

	/**
	 * The two base distinctions; both keep their per-graph matching items so that splitData can
	 * pair items across them.
	 */
	Distinction firstDistinction;
	Distinction secondDistinction;
	float distance;
	int minTimeSteps;
	
	/**
	 * Creates a new FieldDistanceRelationshipDistinction
	 * @param firstDistinction The first distinction to base this one off of
	 * @param secondDistinction The second distinction to base this off of
	 * @param distance The distance that the two fields need to be within
	 * @param minTimeSteps The minimum number of timesteps that the fields
	 * need to be within the distance for
	 */
	public FieldDistanceRelationshipDistinction(Distinction firstDistinction, Distinction secondDistinction, 
		float distance, int minTimeSteps) {
		this.firstDistinction = firstDistinction;
		this.secondDistinction = secondDistinction;
		this.distance = distance;
		this.minTimeSteps = minTimeSteps;
		
		// A null base leaves this invalid, and splitData then puts every graph in the error
		// branch; distinctionType is not set here in that case.
		if (firstDistinction == null || secondDistinction == null) {
			setValid(false);
		} else {
			// Both bases must save their matching items, because splitData pairs up those items
			// after splitting.
			this.firstDistinction.setSaveMatches(true);
			this.secondDistinction.setSaveMatches(true);
			distinctionType = DistinctionType.FieldDistanceRelationship;
		}
	}
	
	/**
	 * Creates a FieldDistanceRelationshipDistinction with random parameters
	 * @param allowedDistinctions The types of distinctions that can be used
	 * @param schema The schema that describes the data being split
	 * @param random For generating random numbers
	 * @param trainingData The data being split and with which to initialize the distinction
	 */
	public FieldDistanceRelationshipDistinction(DistinctionType[] allowedDistinctions, SchemaGraph schema, Random random, Data trainingData) {
		this.distinctionType = DistinctionType.FieldDistanceRelationship;
		ArrayList<DistinctionType> fieldedDistinctions = new ArrayList<DistinctionType>();
		int numFielded = 0;
		for (DistinctionType type: allowedDistinctions) {
			// Only base fielded types are used, since each base's attributeName is read back as a
			// FieldAttribute.
			if (DistinctionGenerator.isFieldedDistinction(type) && DistinctionGenerator.isBaseDistinction(type)) {
				fieldedDistinctions.add(type);
				numFielded++;
			}
		}
		if (numFielded == 0) {
			/** No fielded distinctions will work for the stuff we're doing, so abort */
			setValid(false);
			return;
		}
		
		/** Choose to fielded distinctions to base this distinction off of */
		DistinctionType type1 = fieldedDistinctions.get(random.nextInt(numFielded));
		// The two types are drawn independently and may be the same.
		DistinctionType type2 = fieldedDistinctions.get(random.nextInt(numFielded));
		this.firstDistinction = DistinctionGenerator.createNewDistinction(type1, 
			schema, trainingData, random, allowedDistinctions);
		if (!firstDistinction.isValid()) {
			setValid(false);
			return;
		} else {
			firstDistinction.setSaveMatches(true);
		}
		this.secondDistinction = DistinctionGenerator.createNewDistinction(type2, 
			schema, trainingData, random, allowedDistinctions);
		if (!secondDistinction.isValid()) {
			setValid(false);
			return;
		} else {
			secondDistinction.setSaveMatches(true);
		}
		
		boolean initialized = false;
		int numTries = 0;

		/**
		 * We need to get fields from the sets of matching items in each of the sub-distinctions.
		 * In order to do so, we need to get a graph in both subdistinctions that contains matching items
		 */
		ArrayList<Data> firstBaseMatches = this.firstDistinction.splitData(trainingData);
		this.secondDistinction.splitData(trainingData);
		HashMap<STGraphInterface, ArrayList<? extends STItem>> firstMatchingItems = this.firstDistinction.getMatchingItems();
		HashMap<STGraphInterface, ArrayList<? extends STItem>> secondMatchingItems = this.secondDistinction.getMatchingItems();
		Data firstYesMatches = firstBaseMatches.get(Distinction.YES_BRANCH);
		// At most 5 random graph picks. A pick fails when the graph is not in the second
		// distinction's matches or either item lacks its attribute; after 5 failures the
		// distinction becomes invalid.
		while (!initialized && numTries < 5) {
			numTries++;
			
			// With no yes graphs no retry can succeed, so stop at once.
			if (firstYesMatches.getGraphs().size() == 0) {
				break;
			}
			
			STGraphInterface graph = firstYesMatches.getGraphs().get(random.nextInt(firstYesMatches.getGraphs().size()));
			if (secondMatchingItems != null && secondMatchingItems.containsKey(graph)) {
				ArrayList<? extends STItem> firstGraphMatches = firstMatchingItems.get(graph);
				ArrayList<? extends STItem> secondGraphMatches = secondMatchingItems.get(graph);
				
				STItem item1 = firstGraphMatches.get(random.nextInt(firstGraphMatches.size()));
				STItem item2 = secondGraphMatches.get(random.nextInt(secondGraphMatches.size()));
				
				STAttribute attr = item1.getAttributeByName(firstDistinction.attributeName);
				if (attr == null) {
					continue;
				}
				FieldAttribute firstField = (FieldAttribute) attr.getValue();
				attr = item2.getAttributeByName(secondDistinction.attributeName);
				if (attr == null) {
					continue;
				}
				FieldAttribute secondField = (FieldAttribute) attr.getValue();
				
				// The threshold is sampled from a real pair of fields in the training data, so it
				// is on the scale of actual distances.
				distance = firstField.getRandomDistance(secondField, random);
				initialized = true;
				break;
			}
		}
		if (!initialized) {
			/**
			 * We couldn't find a graph that contained matching items in all
			 * instances of each subdistinction. Abort
			 */
			setValid(false);
			return;
		}
		
		// Yields 0 to maxTime-1, e.g. 0..9 for maxTime 10; a maxTime of 0 or less makes nextInt
		// throw.
		minTimeSteps = random.nextInt(schema.getMaxTime());
	}
	
	/**
	 * Splits data into a set of graphs that contain items whose fields are
	 * within the distance for at least minTimeSteps
	 */
	@Override
	public ArrayList<Data> splitData(Data data) {
		// Elements are added as yes, no, error; callers index them with the branch constants.
		ArrayList<Data> splitData = new ArrayList<Data>(3);
		Data yesData = new Data();
			
		if (!isValid()) {
			Data errData = new Data();
			Data noData = new Data();
			for (STGraphInterface graph: data.getGraphs()) {
				errData.addGraphNoChecks(graph);
			}
			splitData.add(yesData);
			splitData.add(noData);
			splitData.add(errData);
			
			return splitData;
		}
		
		ArrayList<Data> firstBaseMatches = firstDistinction.splitData(data);
		ArrayList<Data> secondBaseMatches = secondDistinction.splitData(data);

		/** Error data contains the union of error graphs from both base distinctions */
		Data errData;
		// The first distinction's returned error Data is reused as this split's error branch, so
		// the second distinction's error graphs are added into that same object.
		if (firstBaseMatches.size() == 3) {
			errData = firstBaseMatches.get(Distinction.ERROR_BRANCH);
		} else {
			errData = new Data();
		}
		if (secondBaseMatches.size() == 3) {
			for (STGraphInterface graph: secondBaseMatches.get(ERROR_BRANCH).getGraphs()) {
				try {
					errData.addGraph(graph);
				} catch (DuplicateItemException e) {
					// Do nothing, if there's an exception then it's already present
				}
			}
		}
		/**
		 * No data contains the graphs for which either base distinction does
		 * not match, excluding error graphs
		 */
		Data noData = new Data();
		// Error graphs never enter the no branch; a graph that is no for both bases is added once,
		// the duplicate being dropped by the caught exception.
		for (STGraphInterface graph: firstBaseMatches.get(NO_BRANCH).getGraphs()) {
			if (errData.getGraphByID(graph.getID()) == null) {
				try {
					noData.addGraph(graph);
				} catch (DuplicateItemException e) {
					// Nothing to do here, it contains the graph already
				}
			}
		}
		for (STGraphInterface graph: secondBaseMatches.get(NO_BRANCH).getGraphs()) {
			if (errData.getGraphByID(graph.getID()) == null) {
				try {
					noData.addGraph(graph);
				} catch (DuplicateItemException e) {
					// Nothing to do here, it contains the graph already
				}
			}
		}
		
		// Read only after both splitData calls above, because splitting is what fills these maps;
		// reading earlier would give items from an earlier split.
		HashMap<STGraphInterface, ArrayList<? extends STItem>> firstMatchingItems = firstDistinction.getMatchingItems();
		HashMap<STGraphInterface, ArrayList<? extends STItem>> secondMatchingItems = secondDistinction.getMatchingItems();

		Data firstYesMatches = firstBaseMatches.get(Distinction.YES_BRANCH);
		Data secondYesMatches = secondBaseMatches.get(Distinction.YES_BRANCH);
		
		/**
		 * Match up fields in both distinctions.
		 * If any pair of distinct items has fields within the distance, it goes
		 * to the yes branch. If there's not at least a single match, then
		 * it goes into the no branch
		 */
		for (STGraphInterface graph: firstYesMatches.getGraphs()) {
			// A graph that is yes for the first base but absent from the second's matches goes to
			// no, unless it is an error graph.
			if (secondMatchingItems.containsKey(graph)) {
				ArrayList<? extends STItem> firstGraphMatches = firstMatchingItems.get(graph);
				ArrayList<? extends STItem> secondGraphMatches = secondMatchingItems.get(graph);
				boolean hasMatch = false;
				for (STItem firstItem: firstGraphMatches) {
					for (STItem secondItem: secondGraphMatches) {
						// Skips pairing an item with itself when both bases match the same item.
						if (firstItem.equals(secondItem)) {
							continue;
						}
						// Items without the named attribute are skipped rather than sending the
						// graph to the error branch.
						STAttribute attr = firstItem.getAttributeByName(firstDistinction.attributeName);
						if (attr == null) {
							continue;
						}
						FieldAttribute firstField = (FieldAttribute) attr.getValue();
						attr = secondItem.getAttributeByName(secondDistinction.attributeName);
						if (attr == null) {
							continue;
						}
						FieldAttribute secondField = (FieldAttribute) attr.getValue();
						
						if (firstField.isDistanceLessThan(secondField, distance, minTimeSteps)) {
							hasMatch = true;
							break;
						}
					}
					if (hasMatch) {
						// The first matching pair is enough; both breaks stop the search so the
						// graph is added once.
						yesData.addGraphNoChecks(graph);
						break;
					}
				}
				/** If there was not a single match, add it to the "no" branch */
				if (!hasMatch && errData.getGraphByID(graph.getID()) == null) {
					try {
						noData.addGraph(graph);
					} catch (DuplicateItemException e) {
						/** Nothing to do here, it must already contains the graph */
					}
				}
			} else {
				/** If the second distinction was not true for this, then it goes in the else branch */
				if (errData.getGraphByID(graph.getID()) == null) {
					try {
						noData.addGraph(graph);
					} catch (DuplicateItemException e) {
						/** Nothing to do here, it must already contains the graph */
					}
				}
			}
		}
		
		// Graphs matched only by the second base also go to no, unless they are error graphs.
		for (STGraphInterface graph: secondYesMatches.getGraphs()) {
			if (!firstMatchingItems.containsKey(graph)) {
				if (errData.getGraphByID(graph.getID()) == null) {
					try {
						noData.addGraph(graph);
					} catch (DuplicateItemException e) {
						/** Do nothing, already contains it */
					}
				}
			}
		}
		splitData.add(yesData);
		splitData.add(noData);
		splitData.add(errData);
		
		return splitData;
	}
	
	/**
	 * Returns the number of possible FieldDistanceRelationshipDistinctions.
	 * 
	 * This is estimated as the number of combinations of two fielded base distinctions,
	 * multiplied by the number of object types and the maxTime of the schema.
	 */
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema, DistinctionType[] allowedDistinctions) {
		int numFielded = 0;
		
		/** Count the number of valid base and fielded distinctions */
		for (DistinctionType type: allowedDistinctions) {
			if (DistinctionGenerator.isBaseDistinction(type) && DistinctionGenerator.isFieldedDistinction(type)) {
				numFielded++;
			}
		}
		
		/** numFielded * numFielded for the number of possible combinations of the two subdistinctions */
		return numFielded * numFielded * schema.getObjects().size() * schema.getMaxTime();
	}
	
	/**
	 * Returns a string representation of this distinction
	 */
	@Override
	public String toString() {
		String str = "Are there matching items in distinction " + firstDistinction + " within distance " + distance;
		str += " with matching items in distinction " + secondDistinction;
		str += " for at least " + minTimeSteps + " timesteps";
		return str;
	}
}
