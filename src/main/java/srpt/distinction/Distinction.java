package srpt.distinction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import stdata.Data;
import stdata.STGraphInterface;
import stdata.STItem;

/**
 * Base for all tree split tests. splitData returns three Data sets indexed by YES_BRANCH,
 * NO_BRANCH and ERROR_BRANCH.
 */
public abstract class Distinction implements Serializable{
    private static final long serialVersionUID = 1723506689923415377L;
    // For consistency, always use the same index for the yes, no and error buckets in each data set
    public static int YES_BRANCH=0, NO_BRANCH=1, ERROR_BRANCH=2;
    //whether the distinction applies to an object (true) or a relation (false)
    boolean isObject;
    //the name of the attribute the distinction needs either with a value to be split on or an presence to indicate a link/node
    String attributeName;
    //The name of the type the distinction is applied to
    String type;
    //The distinction split will decide whether to save the matching items in the event this distinction is a base distinction for a future distinction. Otherwise don't bother
    boolean saveMatches;
    //the items matching the distinction, kept when saveMatches is set to true
    HashMap<STGraphInterface, ArrayList<? extends STItem>> matchingItems;

    /**
     * Starts true. Subclasses clear it when they cannot build a usable test, and the shown splits
     * then put every graph in the error bucket.
     */
    boolean valid;

    public void setSaveMatches(boolean saveMatches) {
        this.saveMatches = saveMatches;
    }

    /**
     * Null until a split runs with saveMatches set. Each such split replaces the whole map.
     */
    public HashMap<STGraphInterface, ArrayList<? extends STItem>> getMatchingItems() {
        return matchingItems;
    }

    DistinctionType distinctionType;

    public Distinction() {
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public abstract ArrayList<Data> splitData(Data data);
    @Override
    public abstract String toString();

    public boolean isObject() {
        return isObject;
    }
    public String getAttributeName() {
        return attributeName;
    }

    public String getType() {
        return type;
    }

    public DistinctionType getDistinctionType() {
        return distinctionType;
    }
}
