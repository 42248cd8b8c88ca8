/*
 * Wraps a base distinction and asks whether a graph holds at least a given number of items that
 * pass it. The base is told to save matches, so its splitData fills a per-graph map of passing
 * items. splitData runs that base split, passes the base's no and error graphs straight through,
 * and re-sorts each base yes graph by the size of its match list.
 */
package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.schema.SchemaGraph;

public class CountDistinction extends Distinction {
    /**
     * Must save matches; both constructors turn that on so getMatchingItems is filled after each
     * split.
     */
    Distinction baseDistinction;
    /**
     * Minimum match count; 0 lets every base yes graph through, since any list size is >= 0.
     */
    int number;

    public CountDistinction(DistinctionType[] allowedDistinctions, SchemaGraph schema, Random random, Data trainingData){
        distinctionType = DistinctionType.Count;
        // Draws a type from the allowed list, redrawing up to five times until it is a base type;
        // if none is found this distinction is invalid.
        DistinctionType baseType = allowedDistinctions[random.nextInt(allowedDistinctions.length)];
        int numTries = 0, maxNumTries = 5;
        while (!DistinctionGenerator.isBaseDistinction(baseType) && numTries < maxNumTries) {
            baseType = allowedDistinctions[random.nextInt(allowedDistinctions.length)];
            numTries++;
        }
        if (!DistinctionGenerator.isBaseDistinction(baseType)) {
            setValid(false);
            return;
        }
        //Reduce the risk of this distinction just being recursive with itself
        baseDistinction = DistinctionGenerator.createNewDistinction(baseType, schema, trainingData, random, new DistinctionType[]{baseType});

        // Has to be set before any split, because splitData reads the base's match map.
        baseDistinction.setSaveMatches(true);
        // For example a max time of 10 gives a threshold from 0 to 9.
        number = random.nextInt(schema.getMaxTime());
    }

    public CountDistinction(Distinction baseDistinction, int number) {
        distinctionType = DistinctionType.Count;
        this.baseDistinction = baseDistinction;
        // A null base marks this invalid, and the save flag is set only when a base exists.
        if(baseDistinction == null) {
            setValid(false);
        }
        else {
            baseDistinction.setSaveMatches(true);
        }
        this.number = number;
    }

    @Override
    public ArrayList<Data> splitData(Data data) {
        ArrayList<Data> splitData = new ArrayList<Data>(3);
        Data yesData = new Data();
        if (!isValid()) {
            Data errData = new Data();
            Data noData = new Data();
            for (STGraphInterface graph : data.getGraphs()) {
                errData.addGraphNoChecks(graph);
            }
            splitData.add(yesData);
            splitData.add(noData);
            splitData.add(errData);
            return  splitData;
        }

        // The base split also refreshes the base's matchingItems map read below, so this call must
        // come first.
        ArrayList<Data> baseMatches = baseDistinction.splitData(data);
        Data errData = new Data();
        // Error graphs are copied only when the base returned all three buckets.
        if (baseMatches.size() == 3) {
            for (STGraphInterface graph : baseMatches.get(ERROR_BRANCH).getGraphs()) {
                errData.addGraphNoChecks(graph);
            }
        }

        Data noData = new Data();
        for (STGraphInterface graph : baseMatches.get(NO_BRANCH).getGraphs()) {
            noData.addGraphNoChecks(graph);
        }
        HashMap<STGraphInterface, ArrayList<? extends STItem>> baseMatchingItems = baseDistinction.getMatchingItems();
        Data yesMatches = baseMatches.get(Distinction.YES_BRANCH);
        for (STGraphInterface graph : yesMatches.getGraphs()) {
            // For example, with number 2 a graph with three matching items goes to yes and one
            // with a single match goes to no; a graph with no map entry also goes to no.
            ArrayList<? extends STItem> graphMatches = baseMatchingItems.get(graph);
            if (graphMatches == null) {
                noData.addGraphNoChecks(graph);
            }
            else if (graphMatches.size() >= number) {
                yesData.addGraphNoChecks(graph);
            }
            else {
                noData.addGraphNoChecks(graph);
            }
        }
        // Same yes, no, error order as the branch constants.
        splitData.add(yesData);
        splitData.add(noData);
        splitData.add(errData);
        return splitData;

    }

    @Override
    public String toString() {
        return "Are there at least " + number + " matching items in the graph to the base distinction " + baseDistinction;
    }

    public static int getNumberOfPossibleDistinctions(SchemaGraph schema, DistinctionType[] allowedDistinctions) {
        //count the number of base distinction types allowed
        int numBase = 0;
        for (DistinctionType type : allowedDistinctions) {
            if (DistinctionGenerator.isBaseDistinction(type)) {
                numBase++;
            }
        }
        // For example four allowed base types and five schema items give 4 × 5 = 20.
        return numBase * schema.getAllItems().size();
    }
}
