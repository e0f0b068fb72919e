/* Stand-in for the persistence layer's query API: a condition on columns, or an AND / OR of two; evaluated by the in-memory store against a row or a joined row. Comparators are those of QueryConstants; a null value with EQUAL / NOT_EQUAL tests for null; a Column value compares two columns; a DerivedColumn value is the values of its sub-query. */
package com.adventnet.ds.query;

import com.adventnet.persistence.DataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private boolean isAnd;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, false);
    }

    /** The table of the first column this criteria names. */
    public String getTableName() {
        return left != null ? left.getTableName() : column.getTableAlias();
    }

    public Object getValue() {
        return value;
    }

    /** This criteria with each sub-query run once, its values in the sub-query's place: match rows against that. */
    public Criteria resolved() {
        if (left != null) {
            return new Criteria(left.resolved(), right.resolved(), isAnd);
        }
        return value instanceof DerivedColumn
                ? new Criteria(column, DataStore.columnValues(((DerivedColumn) value).getSubQuery()), comparator, caseSensitive) : this;
    }

    /** Tells whether the row that the resolver reads (column to value) meets this (resolved) criteria. */
    public boolean matches(Function<Column, Object> resolver) {
        if (left != null) {
            boolean first = left.matches(resolver);
            if (isAnd ? !first : first) {
                return first;
            }
            return right.matches(resolver);
        }
        Object actual = resolver.apply(column);
        Object expected = value instanceof Column ? resolver.apply((Column) value) : value;
        switch (comparator) {
            case QueryConstants.EQUAL:
                return expected instanceof Collection || expected instanceof Object[] ? in(actual, expected) : equal(actual, expected);
            case QueryConstants.NOT_EQUAL:
                return expected instanceof Collection || expected instanceof Object[] ? !in(actual, expected) : !equal(actual, expected);
            case QueryConstants.IN:
                return in(actual, expected);
            case QueryConstants.NOT_IN:
                return actual != null && !in(actual, expected);
            case QueryConstants.LIKE:
                return actual != null && like(actual.toString(), String.valueOf(expected));
            case QueryConstants.NOT_LIKE:
                return actual != null && !like(actual.toString(), String.valueOf(expected));
            case QueryConstants.CONTAINS:
                return actual != null && text(actual).contains(text(expected));
            case QueryConstants.NOT_CONTAINS:
                return actual != null && !text(actual).contains(text(expected));
            case QueryConstants.STARTS_WITH:
                return actual != null && text(actual).startsWith(text(expected));
            case QueryConstants.ENDS_WITH:
                return actual != null && text(actual).endsWith(text(expected));
            case QueryConstants.GREATER_EQUAL:
                return actual != null && expected != null && compare(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && expected != null && compare(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && expected != null && compare(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && expected != null && compare(actual, expected) < 0;
            default:
                throw new IllegalArgumentException("Comparator " + comparator + " is not supported");
        }
    }

    private String text(Object o) {
        String s = String.valueOf(o);
        return caseSensitive ? s : s.toLowerCase();
    }

    private boolean equal(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == null && expected == null;
        }
        if (actual instanceof String && expected instanceof String && !caseSensitive) {
            return ((String) actual).equalsIgnoreCase((String) expected);
        }
        return compare(actual, expected) == 0;
    }

    private boolean in(Object actual, Object expected) {
        for (Object each : asList(expected)) {
            if (equal(actual, each)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object values) {
        if (values instanceof Object[]) {
            return Arrays.asList((Object[]) values);
        }
        if (values instanceof Collection) {
            return new ArrayList<>((Collection<?>) values);
        }
        if (values instanceof String && ((String) values).contains(",")) {
            return new ArrayList<>(Arrays.asList(((String) values).split("\\s*,\\s*")));
        }
        return values == null ? new ArrayList<>() : new ArrayList<>(List.of(values));
    }

    private boolean like(String actual, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' || c == '%' ? ".*" : c == '?' || c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(actual).matches();
    }

    /** Orders two stored values: numbers by value (a numeric string counts as a number), booleans with their text, the rest as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            Double x = number(a);
            Double y = number(b);
            if (x != null && y != null) {
                return Double.compare(x, y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int result = ((Comparable<Object>) a).compareTo(b);
            return result;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Double number(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        if (left != null) {
            return "(" + left + (isAnd ? " AND " : " OR ") + right + ")";
        }
        return column + " op" + comparator + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }
}
