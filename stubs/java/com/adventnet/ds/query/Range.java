/* Stand-in for the persistence layer's query API: the rows of a result to keep. startIndex counts from 1 (0 is read as 1); numberOfObjects 0 keeps every row from there. */
package com.adventnet.ds.query;

public class Range {

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
