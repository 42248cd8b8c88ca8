/*
 * Builds and applies a yes/no test on a float-array attribute of one object or relation type: one
 * of four summary statistics of the array (average, maximum, minimum or standard deviation) is
 * compared against a split value. The random constructor draws the type and attribute from the
 * schema, then samples a training graph and takes that statistic of one real array as the split
 * value, so the threshold is a value actually seen in the data. splitData sorts each graph into
 * the yes, no or error bucket and, when saveMatches is set, records the passing items so a
 * CountDistinction can count them.
 */
package srpt.distinction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import stdata.Data;
import stdata.FieldType;
import stdata.STAttribute;
import stdata.STGraphInterface;
import stdata.STItem;
import stdata.attribute.Attribute;
import stdata.attribute.FloatArrayAttribute;
import stdata.attribute.ScalarAttribute;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

public class ArrayStatisticsDistinction extends Distinction {
    /**
     * Threshold compared with the chosen statistic of each item's array; it is set only by the
     * constructors.
     */
    ScalarAttribute splitValue;
    /**
     * Chooses which of the four statistics is computed and compared, and also which wording
     * toString uses.
     */
    ArrayStatisticalTests statTest;

    /**
     * Direct constructor for a known test; a null attribute name marks it invalid, so splitData
     * then sends every graph to the error bucket.
     */
    public ArrayStatisticsDistinction(boolean isObject, String attributeName, ScalarAttribute splitValue, ArrayStatisticalTests test, String type) {
        this.isObject = isObject;
        this.attributeName = attributeName;
        this.splitValue = splitValue;
        this.type = type;
        this.statTest = test;
        if (attributeName == null) {
            setValid(false);
        }
        distinctionType = DistinctionType.ArrayStatistics;
    }

    public ArrayStatisticsDistinction(SchemaGraph schema, Random random, Data trainingData) {
        distinctionType = DistinctionType.ArrayStatistics;
        //Get an array attribute from the schema
        isObject = random.nextBoolean();
        int numTries = 0, maxNumTries = 5;
        SchemaAttribute attr = null;
        // Up to five draws of a random type and array attribute; the loop stops early on the first
        // attribute that exists and is not flagged ignored.
        while (numTries < maxNumTries) {
            type = schema.getRandomItem(isObject,random);
            attr = schema.getRandomAttribute(isObject, type, random, FieldType.ARRAY);
            if (attr != null && !attr.getIgnore()) {
                break;
            }
            numTries++;
        }
        if (attr == null) {
            setValid(false);
            return;
        }
        attributeName = attr.getName();

        // Picks one of the enum's constants uniformly, so each statistic is equally likely.
        statTest = ArrayStatisticalTests.values()[random.nextInt(ArrayStatisticalTests.values().length)];

        numTries = 0;
        boolean initialized = false;
        // Samples up to five random graph and item pairs; a try is spent when the item lacks the
        // attribute or its value is not a FloatArrayAttribute.
        while (numTries < maxNumTries && !initialized) {
            ArrayList<STGraphInterface> graphs = trainingData.getGraphs();
            STGraphInterface graph = graphs.get(random.nextInt(graphs.size()));
            STAttribute attribute = null;
            ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
            if (items != null) {
                STItem item = items.get(random.nextInt(items.size()));
                attribute = item.getAttributeByName(attributeName);
            }
            if (attribute != null && attribute.getValue() instanceof FloatArrayAttribute) {
                Attribute attrValue = attribute.getValue();
                // If this isn't a float array attribute, it won't get used; the try is spent.
                FloatArrayAttribute arrayAttr = ((FloatArrayAttribute)attrValue);
                //the split value is the chosen statistic of the sampled array
                if (statTest == ArrayStatisticalTests.AVERAGE) {
                    splitValue = arrayAttr.getAverage();
                }
                else if (statTest == ArrayStatisticalTests.MAX) {
                    splitValue = arrayAttr.getMaxValue();
                }
                else if (statTest == ArrayStatisticalTests.MIN){
                    splitValue = arrayAttr.getMinValue();
                }
                else if (statTest == ArrayStatisticalTests.STD){
                    splitValue = arrayAttr.getStandardDeviation();
                }
                initialized = true;
            }
            numTries++;
        }
        // Without a usable sample the split value stays unset, so the distinction is marked
        // invalid.
        if(!initialized) {
            setValid(false);
            return;
        }
    }

    @Override
    public ArrayList<Data> splitData(Data data) {
        ArrayList<Data> splitData = new ArrayList<Data>(3);
        Data yesData = new Data();
        Data noData = new Data();
        Data errData = new Data();
        //if the distinction wasn't even valid, let's put the entire dataset in the errData and just return
        if (!isValid()) {
            for (STGraphInterface graph : data.getGraphs()) {
                errData.addGraphNoChecks(graph);
            }
            splitData.add(yesData);
            splitData.add(noData);
            splitData.add(errData);
            return  splitData;
        }

        // A fresh map for each call, so matches from an earlier split are not mixed into this one.
        if (saveMatches) {
            matchingItems = new HashMap<STGraphInterface, ArrayList<? extends STItem>>();
        }

        for (STGraphInterface graph : data.getGraphs()) {
            ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
            // A graph with no items of this type cannot answer the question, so it goes to the
            // error bucket.
            if (items == null) {
                errData.addGraphNoChecks(graph);
                continue;
            }
            boolean hasValue = false, foundAttribute = false, madeMatch = false;
            ArrayList<STItem> matchesForGraph = new ArrayList<STItem>();
            for (STItem item : items) {
                //If we've already found a match, we can just return it... unless we're saving matches to get future values
                if (hasValue && !saveMatches) {
                    break;
                }
                STAttribute stattr = item.getAttributeByName(attributeName);
                if (stattr != null) {
                    foundAttribute = true;
                    // The cast requires every value stored under this attribute name to be a
                    // FloatArrayAttribute.
                    FloatArrayAttribute arrayAttr = (FloatArrayAttribute) stattr.getValue();
                    if (statTest == ArrayStatisticalTests.AVERAGE) {
                        hasValue = arrayAttr.attributeAverageGreaterThan(splitValue);
                    }
                    else if (statTest == ArrayStatisticalTests.MAX) {
                        hasValue = arrayAttr.attributeMaxValueGreaterThan(splitValue);
                    }
                    else if (statTest == ArrayStatisticalTests.MIN){
                        hasValue = arrayAttr.attributeMinValueGreaterThan(splitValue);
                    }
                    else if (statTest == ArrayStatisticalTests.STD){
                        hasValue = arrayAttr.attributeStandardDeviationValueGreaterThan(splitValue);
                    }
                    if (hasValue && saveMatches) {
                        matchesForGraph.add(item);
                    }
                    // hasValue holds only the most recent item's result, so madeMatch is what
                    // records whether any item passed.
                    if (hasValue) {
                        madeMatch = true;
                    }
                }
            }
            // Routing: any passing item sends the graph to yes; no item carrying the attribute
            // sends it to error; otherwise at least one item had the attribute but none passed, so
            // it goes to no.
            if (madeMatch) {
                yesData.addGraphNoChecks(graph);
                if (saveMatches) {
                    matchingItems.put(graph, matchesForGraph);
                }
            }
            else if (!foundAttribute) {
                errData.addGraphNoChecks(graph);
            }
            else if (!hasValue) {
                noData.addGraphNoChecks(graph);
            }
        }
        // Order must match YES_BRANCH, NO_BRANCH and ERROR_BRANCH, because callers such as
        // CountDistinction index the list by those constants.
        splitData.add(yesData);
        splitData.add(noData);
        splitData.add(errData);
        return  splitData;
    }

    // One distinction per array attribute for each of the four statistical tests
    public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
        // Counts every ARRAY-typed attribute across all schema items, ignored ones included; for
        // example three array attributes give 3 × 4 = 12.
        int arrayAttributeCount = 0;
        for (SchemaItem schemaItem : schema.getAllItems()) {
            ArrayList<SchemaAttribute> attributes = new ArrayList<SchemaAttribute>(schemaItem.getAttributes());
            for (SchemaAttribute attr : attributes) {
                //only count the array attributes
                if (attr.getFieldType() == FieldType.ARRAY) {
                    arrayAttributeCount++;
                }
            }
        }
        return arrayAttributeCount * 4;
    }

    @Override
    public String toString() {
        // Builds a question such as "Does an object of type T have an array attribute named A with
        // an average value >= v ?", with splitValue printed through its own toString.
        String str = "";
        if (isObject) {
            str = "Does an object of type ";
        }
        else {
            str = "Does a relation of type ";
        }
        str = str + type + " have an array attribute named " + attributeName;
        if (statTest == ArrayStatisticalTests.AVERAGE) {
            str = str + " with an average value ";
        }
        else if (statTest == ArrayStatisticalTests.MAX) {
            str = str + " with an maximum value ";
        }
        else if (statTest == ArrayStatisticalTests.MIN){
            str = str + " with an minimum value ";
        }
        else if (statTest == ArrayStatisticalTests.STD){
            str = str + " with a standard deviation ";
        }
        str = str + ">= " + splitValue + " ?";
        return str;
    }
}
