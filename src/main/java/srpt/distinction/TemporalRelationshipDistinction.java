/*
 * Splits graphs by whether items matched by two base distinctions stand in a chosen temporal
 * relation to each other. Both base distinctions are told to save their matches, so running their
 * splitData fills the per-graph item lists that this splitData then compares pair by pair using
 * start and end times. A graph goes to the error branch if either base errs on it. It goes to yes
 * if some pair of different matched items meets the relation, and to no otherwise. If a base
 * cannot be built, the distinction marks itself invalid and sends every graph to error.
 */
package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.DuplicateItemException;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.schema.SchemaGraph;

public class TemporalRelationshipDistinction extends Distinction {

	Distinction firstDistinction;
	Distinction secondDistinction;
	TemporalRelationshipType temporalRelationship;
	
	/**
	 * Any null argument marks the distinction invalid, so splitData sends every graph to the error
	 * branch. Only when all three arguments are present are the bases told to save their matches.
	 */
	public TemporalRelationshipDistinction(Distinction firstDistinction, Distinction secondDistinction, TemporalRelationshipType temporalRelationship) {
		this.firstDistinction = firstDistinction;
		this.secondDistinction = secondDistinction;
		this.temporalRelationship = temporalRelationship;
		if (firstDistinction == null || secondDistinction == null || temporalRelationship == null) {
			setValid(false);
		}
		else {
			this.firstDistinction.setSaveMatches(true);
			this.secondDistinction.setSaveMatches(true);
			distinctionType = DistinctionType.TemporalRelationship;
		}
	}
	
	public TemporalRelationshipDistinction(DistinctionType[] allowedDistinctions, SchemaGraph schema, Random random, Data trainingData) {
		distinctionType = DistinctionType.TemporalRelationship;
		// A base type is drawn up to six times, once plus five retries. If none of the draws is a
		// base distinction, the whole distinction becomes invalid and returns before building the
		// second base.
		DistinctionType baseType = allowedDistinctions[random.nextInt(allowedDistinctions.length)];
		int numTries = 0;
		int maxNumTries = 5;
		while (!DistinctionGenerator.isBaseDistinction(baseType) && (numTries < maxNumTries)) {
			baseType = allowedDistinctions[random.nextInt(allowedDistinctions.length)];
			numTries++;
		}
		if (!DistinctionGenerator.isBaseDistinction(baseType)) {
			setValid(false);
			return;
		} 
		else {
			// Passing an array that holds only baseType makes the generator build exactly that
			// kind. Saving matches is required because splitData reads each base's per-graph
			// matched items.
			firstDistinction = DistinctionGenerator.createNewDistinction(baseType, schema, trainingData, random, 
					new DistinctionType[]{baseType}); 
			firstDistinction.setSaveMatches(true);
			if (!firstDistinction.isValid()) {
				setValid(false);
				return;
			}
		}
		baseType = allowedDistinctions[random.nextInt(allowedDistinctions.length)];
		numTries = 0;
		maxNumTries = 5;
		while (!DistinctionGenerator.isBaseDistinction(baseType) && (numTries < maxNumTries)) {
			baseType = allowedDistinctions[random.nextInt(allowedDistinctions.length)];
			numTries++;
		}
		if (!DistinctionGenerator.isBaseDistinction(baseType)) {
			setValid(false);
			return;
		} 
		else {
			secondDistinction = DistinctionGenerator.createNewDistinction(baseType, schema, trainingData, random,
					new DistinctionType[]{baseType}); 
			secondDistinction.setSaveMatches(true);
			if (!secondDistinction.isValid()) {
				setValid(false);
				return;
			}
		}
		// The relation is drawn uniformly from all seven enum values, and only after both bases
		// have been built as valid.
		temporalRelationship = TemporalRelationshipType.values()[random.nextInt(TemporalRelationshipType.values().length)];
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList<Data> splitData(Data data) {
		ArrayList<Data> splitData = new ArrayList<Data>(3);
		Data yesData = new Data();
		// An invalid distinction returns empty yes and no branches with every graph in error,
		// keeping the yes, no, error order that callers index by.
		if (!isValid()) {
			// all data is invalid
			Data errData = new Data();
			Data noData = new Data();
			for (STGraphInterface graph : data.getGraphs()) {
				errData.addGraphNoChecks(graph);
			}
			splitData.add(yesData);
			splitData.add(noData);
			splitData.add(errData);
			return splitData;
		}
		// Each base splits the same input, which also refreshes the matching items it has saved.
		// Those items are read further down, so these two calls must come first.
		ArrayList<Data> firstBaseMatches = firstDistinction.splitData(data);
		ArrayList<Data> secondBaseMatches = secondDistinction.splitData(data);
		Data errData = new Data();
		// Graphs that err in either base form the error branch. The size check skips a base result
		// that has fewer than three branches.
		if (firstBaseMatches.size() == 3) {
			for (STGraphInterface graph : firstBaseMatches.get(ERROR_BRANCH).getGraphs()) {
				errData.addGraphNoChecks(graph);
			}
		}
		// Using addGraph and ignoring the duplicate exception stops a graph that errs in both
		// bases from being added twice.
		if (secondBaseMatches.size() == 3) {
			for (STGraphInterface graph : secondBaseMatches.get(ERROR_BRANCH).getGraphs()) {
				try {
					errData.addGraph(graph);	
				} catch (DuplicateItemException e) {
					// do nothing
				}
			}
		}
		Data noData = new Data();
		// A graph that fails either base fails the combined test, unless it already erred. A graph
		// that is in both no branches is added only once.
		for (STGraphInterface graph : firstBaseMatches.get(Distinction.NO_BRANCH).getGraphs()) {
			if (errData.getGraphByID(graph.getID()) == null) { 
				try {
					noData.addGraph(graph);	
				} catch (DuplicateItemException e) {
					// do nothing
				}
			}
		}
		for (STGraphInterface graph : secondBaseMatches.get(NO_BRANCH).getGraphs()) {
			if (errData.getGraphByID(graph.getID()) == null) { 
				try {
					noData.addGraph(graph);	
				} catch (DuplicateItemException e) {
					// do nothing
				}
			}
		}
		// These maps hold only the graphs a base put in its yes branch. So containsKey below tests
		// whether the second base matched the graph.
		HashMap<STGraphInterface,ArrayList<? extends STItem>> firstMatchingItems = firstDistinction.getMatchingItems();
		HashMap<STGraphInterface,ArrayList<? extends STItem>> secondMatchingItems = secondDistinction.getMatchingItems();
		Data firstYesMatches = firstBaseMatches.get(Distinction.YES_BRANCH);
		Data secondYesMatches = secondBaseMatches.get(Distinction.YES_BRANCH);
		ArrayList<? extends STItem> firstGraphMatches; 
		ArrayList<? extends STItem> secondGraphMatches; 
		// Graphs matched by the first base are tested against the second base's matches. Graphs
		// the second base did not match fall to the no branch in the else.
		for (STGraphInterface graph : firstYesMatches.getGraphs()) {
			if (secondMatchingItems.containsKey(graph)) {
				firstGraphMatches = firstMatchingItems.get(graph);
				secondGraphMatches = secondMatchingItems.get(graph);
				boolean hasMatch = false;
				if (firstGraphMatches == null) {
					if (errData.getGraphByID(graph.getID()) == null) { 
						try {
							noData.addGraph(graph);	
						} catch (DuplicateItemException e) {
							// do nothing
						}
					}
				} else {
					for (STItem firstItem : firstGraphMatches) {
						for (STItem secondItem : secondGraphMatches) {
							// The same item found by both bases is never paired with itself, so
							// even EQUALS needs two different items.
							if (firstItem.equals(secondItem)) {
								continue;
							}
							// Each test stops the inner loop at the first pair that passes. For
							// example, OVERLAPS with a first item spanning 2 to 5 and a second
							// spanning 4 to 8 passes, because 5 >= 4 and 2 <= 4.
							if (temporalRelationship == TemporalRelationshipType.BEFORE) {
								if (firstItem.getEnd() < secondItem.getStart()) {
									hasMatch = true;
									break;
								}
							} else if (temporalRelationship == TemporalRelationshipType.MEETS) {
								if (firstItem.getEnd() == secondItem.getStart()) {
									hasMatch = true;
									break;
								}
							} else if (temporalRelationship == TemporalRelationshipType.OVERLAPS) {
								if (firstItem.getEnd() >= secondItem.getStart() && firstItem.getStart() <= secondItem.getStart()) {
									hasMatch = true;
									break;
								}
							} else if (temporalRelationship == TemporalRelationshipType.EQUALS) {
								if (firstItem.getStart() == secondItem.getStart() && firstItem.getEnd() == secondItem.getEnd()) {
									hasMatch = true;
									break;
								}
							} else if (temporalRelationship == TemporalRelationshipType.STARTS) {
								if (firstItem.getStart() < secondItem.getStart()) {
									hasMatch = true;
									break;
								}
							} else if (temporalRelationship == TemporalRelationshipType.FINISHES) {
								if (firstItem.getEnd() > secondItem.getEnd()) {
									hasMatch = true;
									break;
								}	
							} else {
								// The remaining value, DURING, requires the first item to lie
								// strictly inside the second.
								if (firstItem.getStart() > secondItem.getStart() && firstItem.getEnd() < secondItem.getEnd()) {
									hasMatch = true;
									break;
								}
							}
						}
						// One passing pair is enough: the graph goes to yes and the remaining
						// first items are skipped.
						if (hasMatch) {
							// add to yes branch
							yesData.addGraphNoChecks(graph);
							break;
						}
					}
					// If no combination of first and second items passes, the graph joins no
					// unless it already erred.
					if (!hasMatch && errData.getGraphByID(graph.getID()) == null) {
						try {
							noData.addGraph(graph);	
						} catch (DuplicateItemException e) {
							// do nothing
						}
					}
				}
			}
			else {
				if (errData.getGraphByID(graph.getID()) == null) {
					try {
						noData.addGraph(graph);
					} catch (DuplicateItemException e) {
						// already exists
					}
				}
			}
		}
		// Graphs matched only by the second base are absent from the first map, so they also fail.
		for (STGraphInterface graph : secondYesMatches.getGraphs()) {
			if (!firstMatchingItems.containsKey(graph) && errData.getGraphByID(graph.getID()) == null) {
				try {
					noData.addGraph(graph);
				} catch (DuplicateItemException e) {
					// already exists
				}
			}
		}
		splitData.add(yesData);
		splitData.add(noData);
		splitData.add(errData);
		return splitData;
	}
	
	@SuppressWarnings("rawtypes")
	public static int getNumberOfPossibleDistinctions(SchemaGraph schema, DistinctionType[] allowedDistinctions) {
		int numBase = 0;
		for (DistinctionType type : allowedDistinctions) {
			if (DistinctionGenerator.isBaseDistinction(type)) {
				numBase++;
			}
		}
		// Multiplies the base-type count squared by the number of relations and the number of
		// schema items. For example, 2 base types, 7 relations and 3 items give 2*2*7*3 = 84.
		return numBase*numBase*TemporalRelationshipType.values().length*schema.getAllItems().size();
	}
	
	/**
	 * Nests the two bases' own descriptions inside the question text.
	 */
	@Override
	public String toString() {
		String str = "Are there matching items in distinction " + firstDistinction + 
				" in a " + temporalRelationship;
		str += " temporal relationship with matching items in distinction " + secondDistinction;
		return str;
	}
}
