/* Stand-in for the persistence layer's query API: a query that cannot be built or run. */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
}
