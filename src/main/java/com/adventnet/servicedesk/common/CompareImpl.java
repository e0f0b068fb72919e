/*
 * A comparator that orders two numbers by numeric value and any other pair by case-insensitive
 * text.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/** Orders values for sorted maps: numbers by value, anything else by its text, ignoring case. */
public class CompareImpl implements Comparator<Object> {

    @Override
    public int compare(Object first, Object second) {
        if (first instanceof Number && second instanceof Number) {
            // Comparing as doubles puts Integer 2 before Long 10, where text order would put "10"
            // first.
            return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
        }
        return String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
    }
}
