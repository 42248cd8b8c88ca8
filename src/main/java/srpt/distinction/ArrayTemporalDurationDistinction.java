/*
 * Builds and applies a yes/no test asking whether an array attribute of one object or relation
 * type stays at or above, or at or below, a split value for at least a given number of steps. The
 * random constructor picks the type and attribute from the schema, then samples a training graph
 * to draw both the split value, a random element of a real array, and the duration, bounded by
 * that array's length. splitData puts each graph into the yes, no or error bucket and, when
 * saveMatches is set, records the passing items for a CountDistinction.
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
import stdata.attribute.ArrayAttribute;
import stdata.attribute.Attribute;
import stdata.attribute.ScalarAttribute;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

public class ArrayTemporalDurationDistinction extends Distinction {
    /**
     * Threshold that the duration checks compare the array's values against.
     */
    ScalarAttribute splitValue;
    /**
     * true tests values >= splitValue; false tests values <= splitValue.
     */
    boolean isMax;
    /**
     * Number of steps the comparison must hold for; the random constructor draws it from 0 up to
     * one less than a sampled array's length.
     */
    int duration;
    /**
     * A null attribute name marks the distinction invalid, so splitData sends every graph to the
     * error bucket.
     */
    public ArrayTemporalDurationDistinction(boolean isObject, String attributeName, ScalarAttribute splitValue, boolean isMax, String type, int duration) {
        this.isObject = isObject;
        this.attributeName = attributeName;
        this.splitValue = splitValue;
        this.isMax = isMax;
        this.type = type;
        this.duration = duration;
        if (attributeName == null) {
            setValid(false);
        }
        distinctionType = DistinctionType.ArrayTemporalDuration;
    }
    public ArrayTemporalDurationDistinction(SchemaGraph schema, Random random, Data trainingData) {
        distinctionType = DistinctionType.ArrayTemporalDuration;
        //Get an array attribute from the schema
        isObject = random.nextBoolean();
        int numTries = 0, maxNumTries = 5;
        SchemaAttribute attr = null;
        // Up to five draws of a type and array attribute, stopping at the first one that exists
        // and is not flagged ignored.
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
        isMax = random.nextBoolean();
        attributeName = attr.getName();
        numTries = 0;
        boolean initialized = false;
        // Up to five random graph and item samples; any attribute value found is cast to
        // ArrayAttribute, so the attribute must hold an array type.
        while (numTries < maxNumTries && !initialized) {
            ArrayList<STGraphInterface> graphs = trainingData.getGraphs();
            STGraphInterface graph = graphs.get(random.nextInt(graphs.size()));
            STAttribute attribute = null;
            ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
            if (items != null) {
                STItem item = items.get(random.nextInt(items.size()));
                attribute = item.getAttributeByName(attributeName);
            }
            if (attribute != null) {
                Attribute attrValue = attribute.getValue();
                ArrayAttribute arrayAttr = ((ArrayAttribute)attrValue);
                // Taking an element of a real array keeps the threshold within observed values.
                splitValue = arrayAttr.getRandomValue(random);
                //Between 0 and the length of the array
                duration = random.nextInt(arrayAttr.getLength());
                initialized = true;
            }
            numTries++;
        }
        // Without a sample, splitValue and duration stay unset and the distinction is marked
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

        // A new map for each call, so earlier matches are not mixed in.
        if (saveMatches) {
            matchingItems = new HashMap<STGraphInterface, ArrayList<? extends STItem>>();
        }

        for (STGraphInterface graph : data.getGraphs()) {
            ArrayList<? extends STItem> items = graph.getItemsByType(isObject, type);
            // With no items of this type the graph cannot be judged, so it goes to error.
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
                    ArrayAttribute arrayAttr = (ArrayAttribute)stattr.getValue();
                    // Both the direction of the comparison and the step count are delegated to
                    // ArrayAttribute.
                    if (isMax) {
                        hasValue = arrayAttr.attributeIsGreaterThanOrEqualsForDuration(splitValue, duration);
                    }
                    else {
                        hasValue = arrayAttr.attributeIsLessThanOrEqualsForDuration(splitValue, duration);
                    }
                    if (hasValue && saveMatches) {
                        matchesForGraph.add(item);
                    }
                    // hasValue keeps only the latest item's result; madeMatch remembers whether
                    // any item passed.
                    if (hasValue) {
                        madeMatch = true;
                    }
                }
            }
            // Any passing item sends the graph to yes; no item carrying the attribute sends it to
            // error; otherwise it goes to no.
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
        // Order must follow YES_BRANCH, NO_BRANCH and ERROR_BRANCH so callers can index the
        // buckets.
        splitData.add(yesData);
        splitData.add(noData);
        splitData.add(errData);
        return  splitData;
    }

    @Override
    public String toString() {
        // Reads, for example, "Is there an object of type T with an array attribute A with a value
        // >= v for at least 3 steps".
        String str = "Is there ";
        if (isObject) {
            str = str + "an object ";
        }
        else {
            str = str + "an relation ";
        }
        str = str + "of type " + type + " with an array attribute " + attributeName + " with a value ";
        if(isMax) {
            str = str + ">= ";
        }
        else {
            str = str + "<= ";
        }
        str = str + splitValue + " for at least " + duration + " steps";
        return str;
    }

    public static int getNumberOfPossibleDistinctions(SchemaGraph schema) {
        // Counts every ARRAY attribute over all schema items, ignored ones included; for example
        // three array attributes and a max time of 10 give 3 × 2 × 10 = 60.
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
        //arrayAttributeCount * 2 for isMax true/false, schema.getMaxTime() for the range of durations
        return arrayAttributeCount * 2 * schema.getMaxTime();
    }
}
