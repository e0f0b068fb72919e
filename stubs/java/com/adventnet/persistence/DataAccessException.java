/* Stand-in for the persistence layer: a failed read or write of the in-memory store. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message) {
        super(message);
    }
}
