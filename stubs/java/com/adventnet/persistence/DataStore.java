/*
 * Stand-in for the persistence layer's database: an in-memory relational store that every table of
 * the service desk lives in. The schema (schema.txt on the class path: a table, its key column(s)
 * and "generated" when the key is generated) names the keys; a table the schema does not name has
 * no key. On first use it loads initial-data.json from the class path, then the JSON file named by
 * the system property sd.data (table name to a list of rows). Select queries run joins, criteria,
 * sort and range over the stored rows; writes tell the table listeners (caches) which table changed.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.model.table.CVTableModelImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DataStore {

    private static final Logger LOGGER = Logger.getLogger(DataStore.class.getName());

    private static final class TableDef {
        String name;
        List<String> key = new ArrayList<>();
        boolean generated;
    }

    private static final class StoredTable {
        final String name;
        final List<Row> rows = new ArrayList<>();
        /** Above every generated key stored: insert keeps it so. */
        long nextKey = 1;

        StoredTable(String name) {
            this.name = name;
        }
    }

    private static final Map<String, TableDef> SCHEMA = new HashMap<>();
    private static final Map<String, StoredTable> TABLES = new LinkedHashMap<>();
    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();
    private static long nextStoreId = 1;
    private static boolean loaded;

    private DataStore() {
    }

    // ---- loading

    private static synchronized void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            loadSchema();
            loadResource("/initial-data.json");
            String file = System.getProperty("sd.data");
            if (file != null && !file.isEmpty()) {
                try {
                    load(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
                    LOGGER.info("Loaded data file " + file);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read data file " + file, e);
                }
            }
        }
    }

    private static void loadSchema() {
        InputStream in = DataStore.class.getResourceAsStream("/schema.txt");
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                TableDef def = new TableDef();
                def.name = parts[0];
                if (parts.length > 1 && !parts[1].equals("-")) {
                    for (String col : parts[1].split(",")) {
                        def.key.add(col.toUpperCase());
                    }
                }
                def.generated = parts.length > 2 && parts[2].equalsIgnoreCase("generated");
                SCHEMA.put(def.name.toUpperCase(), def);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read schema.txt", e);
        }
    }

    private static void loadResource(String resource) {
        InputStream in = DataStore.class.getResourceAsStream(resource);
        if (in != null) {
            load(new JSONObject(new JSONTokener(in)));
        }
    }

    /** Adds the rows of a data set: table name to a list of rows (column to value). */
    public static synchronized void load(JSONObject data) {
        ensureLoaded();
        for (String table : data.keySet()) {
            JSONArray rows = data.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject json = rows.getJSONObject(i);
                Row row = new Row(tableName(table), true);
                for (String col : json.keySet()) {
                    row.set(col, fromJSON(json.get(col)));
                }
                fillGeneratedKey(row);
                insert(row);
            }
            fire(tableName(table));
        }
    }

    private static Object fromJSON(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    /** Empties the store and loads the initial data again (the sd.data file is not read again). */
    public static synchronized void reset() {
        ensureLoaded();
        TABLES.clear();
        loadResource("/initial-data.json");
        fire(null);
    }

    /** Tells the listener the name of each table written; null means every table changed. */
    public static void addTableListener(Consumer<String> listener) {
        LISTENERS.add(listener);
    }

    private static void fire(String table) {
        for (Consumer<String> listener : LISTENERS) {
            listener.accept(table);
        }
    }

    // ---- schema

    /** The schema's spelling of a table name, or the name as given when the schema does not name it. */
    public static String tableName(String table) {
        ensureLoaded();
        TableDef def = SCHEMA.get(table.toUpperCase());
        return def == null ? table : def.name;
    }

    public static List<String> keyColumns(String table) {
        ensureLoaded();
        TableDef def = SCHEMA.get(table.toUpperCase());
        return def == null ? Collections.emptyList() : def.key;
    }

    static synchronized void fillGeneratedKey(Row row) {
        ensureLoaded();
        TableDef def = SCHEMA.get(row.getTableName().toUpperCase());
        if (def != null && def.generated && row.get(def.key.get(0)) == null) {
            row.set(def.key.get(0), table(row.getTableName()).nextKey++);
        }
    }

    private static StoredTable table(String name) {
        return TABLES.computeIfAbsent(name.toUpperCase(), k -> new StoredTable(tableName(name)));
    }

    // ---- writes

    private static void insert(Row row) {
        StoredTable table = table(row.getTableName());
        Row stored = (Row) row.clone();
        stored.storeId = nextStoreId++;
        row.storeId = stored.storeId;
        table.rows.add(stored);
        TableDef def = SCHEMA.get(row.getTableName().toUpperCase());
        if (def != null && def.generated) {
            Long id = row.getLong(def.key.get(0));
            if (id != null && id >= table.nextKey) {
                table.nextKey = id + 1;
            }
        }
    }

    private static Row findStored(Row row) {
        StoredTable table = TABLES.get(row.getTableName().toUpperCase());
        if (table != null && row.storeId != 0) {
            for (Row stored : table.rows) {
                if (stored.storeId == row.storeId) {
                    return stored;
                }
            }
        }
        return null;
    }

    /** Whether a new row's key is held by a stored row or by a new row met before it (then it is added to those). */
    private static boolean keyTaken(Row row, List<Row> added) {
        List<Object> pk = row.getPKValues();
        if (pk == null || pk.contains(null)) {
            return false;
        }
        List<Row> others = new ArrayList<>(added);
        StoredTable table = TABLES.get(row.getTableName().toUpperCase());
        if (table != null) {
            others.addAll(table.rows);
        }
        added.add(row);
        for (Row other : others) {
            if (other.getTableName().equalsIgnoreCase(row.getTableName()) && sameKey(pk, other.getPKValues())) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameKey(List<Object> a, List<Object> b) {
        for (int i = 0; i < a.size(); i++) {
            if (b.get(i) == null || Criteria.compare(a.get(i), b.get(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Writes what the data object records: its deleted rows, its new rows and its changed rows (a read row deleted since is not written again). */
    public static synchronized void save(DataObject dataObject) throws DataAccessException {
        ensureLoaded();
        List<Row> added = new ArrayList<>();
        for (Row row : dataObject.allRows()) {
            if (row.storeId == 0 && keyTaken(row, added)) {
                throw new DataAccessException("Duplicate key " + row.getPKValues() + " in " + row.getTableName());
            }
        }
        Set<String> written = new LinkedHashSet<>();
        for (Row row : dataObject.deletedRows()) {
            Row stored = findStored(row);
            if (stored != null) {
                TABLES.get(row.getTableName().toUpperCase()).rows.remove(stored);
                written.add(row.getTableName());
            }
        }
        dataObject.deletedRows().clear();
        for (Row row : dataObject.allRows()) {
            Row stored = findStored(row);
            if (stored == null && row.storeId == 0) {
                insert(row);
                written.add(row.getTableName());
            } else if (stored != null && !stored.getValues().equals(row.getValues())) {
                stored.getValues().clear();
                stored.getValues().putAll(row.getValues());
                written.add(row.getTableName());
            }
        }
        written.forEach(DataStore::fire);
    }

    public static synchronized int update(UpdateQuery query) {
        ensureLoaded();
        List<Row> rows = matching(query.getTableName(), query.getCriteria());
        for (Row row : rows) {
            for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
                row.set(entry.getKey(), entry.getValue());
            }
        }
        fire(tableName(query.getTableName()));
        return rows.size();
    }

    public static synchronized int delete(String tableName, Criteria criteria) {
        ensureLoaded();
        List<Row> rows = matching(tableName, criteria);
        StoredTable table = TABLES.get(tableName.toUpperCase());
        if (table != null) {
            table.rows.removeAll(rows);
        }
        fire(tableName(tableName));
        return rows.size();
    }

    /** Deletes the rows of the criteria's table (that of its first column) that match it. */
    public static int delete(Criteria criteria) {
        return delete(criteria.getTableName(), criteria);
    }

    private static List<Row> matching(String tableName, Criteria where) {
        StoredTable table = TABLES.get(tableName.toUpperCase());
        List<Row> result = new ArrayList<>();
        Criteria criteria = where == null ? null : where.resolved();
        if (table != null) {
            for (Row row : new ArrayList<>(table.rows)) {
                if (criteria == null || criteria.matches(col -> row.get(col.getSourceColumnName()))) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    // ---- reads

    /** The rows of one table that match the criteria (null: every row). */
    public static synchronized DataObject get(String tableName, Criteria criteria) {
        ensureLoaded();
        DataObject result = new DataObject();
        for (Row row : matching(tableName, criteria)) {
            result.addRow(copy(row));
        }
        return result;
    }

    /** The rows of the tables the query selects (every joined table when it selects none). */
    public static synchronized DataObject get(SelectQuery query) {
        ensureLoaded();
        List<Map<String, Row>> tuples = range(query, tuples(query));
        Set<String> aliases = new LinkedHashSet<>();
        for (Column col : query.getSelectColumns()) {
            if (col.getTableAlias() != null) {
                aliases.add(col.getTableAlias().toUpperCase());
            }
        }
        DataObject result = new DataObject();
        Set<Long> added = new HashSet<>();
        for (Map<String, Row> tuple : tuples) {
            for (Map.Entry<String, Row> entry : tuple.entrySet()) {
                Row row = entry.getValue();
                if (row != null && (aliases.isEmpty() || aliases.contains(entry.getKey())
                        || aliases.contains(row.getTableName().toUpperCase())) && added.add(row.storeId)) {
                    result.addRow(copy(row));
                }
            }
        }
        return result;
    }

    /** The query's select columns as a table: column names, rows of values, and the count before the range. */
    public static synchronized CVTableModelImpl getTableModel(SelectQuery query) {
        ensureLoaded();
        List<Column> columns = query.getSelectColumns();
        List<String> names = new ArrayList<>();
        boolean distinct = false;
        for (Column col : columns) {
            names.add(col.getColumnAlias());
            distinct |= col.isDistinct();
        }
        List<Object[]> rows = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        for (Map<String, Row> tuple : tuples(query)) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = value(tuple, columns.get(i));
            }
            if (!distinct || seen.add(Arrays.asList(values))) {
                rows.add(values);
            }
        }
        int total = rows.size();
        return new CVTableModelImpl(names, range(query, rows), total);
    }

    /** The values of the query's first select column (a DerivedColumn's values). */
    public static synchronized List<Object> columnValues(SelectQuery query) {
        CVTableModelImpl model = getTableModel(query);
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            values.add(model.getValueAt(i, 0));
        }
        return values;
    }

    private static Row copy(Row row) {
        Row copy = (Row) row.clone();
        copy.storeId = row.storeId;
        return copy;
    }

    private static List<Row> rowsOf(String tableName) {
        StoredTable table = TABLES.get(tableName.toUpperCase());
        return table == null ? Collections.emptyList() : table.rows;
    }

    private static Row resolve(Map<String, Row> tuple, String aliasOrTable) {
        if (aliasOrTable == null) {
            return null;
        }
        String key = aliasOrTable.toUpperCase();
        if (tuple.containsKey(key)) {
            return tuple.get(key);
        }
        for (Row row : tuple.values()) {
            if (row != null && row.getTableName().equalsIgnoreCase(aliasOrTable)) {
                return row;
            }
        }
        return null;
    }

    private static Object value(Map<String, Row> tuple, Column col) {
        Row row = resolve(tuple, col.getTableAlias());
        return row == null ? null : row.get(col.getSourceColumnName());
    }

    private static List<Map<String, Row>> tuples(SelectQuery query) {
        List<Map<String, Row>> tuples = new ArrayList<>();
        String baseAlias = query.getBaseTable().getTableAlias().toUpperCase();
        for (Row row : rowsOf(query.getBaseTable().getTableName())) {
            Map<String, Row> tuple = new LinkedHashMap<>();
            tuple.put(baseAlias, row);
            tuples.add(tuple);
        }
        for (Join join : query.getJoins()) {
            List<Map<String, Row>> joined = new ArrayList<>();
            List<Row> refRows = rowsOf(join.getReferencedTableName());
            String refAlias = join.getReferencedTableAlias().toUpperCase();
            for (Map<String, Row> tuple : tuples) {
                Row base = resolve(tuple, join.getBaseTableAlias());
                if (base == null) {
                    base = resolve(tuple, join.getBaseTableName());
                }
                boolean matched = false;
                for (Row ref : base == null ? Collections.<Row>emptyList() : refRows) {
                    if (joins(base, join.getBaseTableColumns(), ref, join.getReferencedTableColumns())) {
                        Map<String, Row> next = new LinkedHashMap<>(tuple);
                        next.put(refAlias, ref);
                        joined.add(next);
                        matched = true;
                    }
                }
                if (!matched && join.getJoinType() != QueryConstants.INNER_JOIN) {
                    Map<String, Row> next = new LinkedHashMap<>(tuple);
                    next.put(refAlias, null);
                    joined.add(next);
                }
            }
            tuples = joined;
        }
        Criteria criteria = query.getCriteria() == null ? null : query.getCriteria().resolved();
        if (criteria != null) {
            List<Map<String, Row>> kept = new ArrayList<>();
            for (Map<String, Row> tuple : tuples) {
                if (criteria.matches(col -> value(tuple, col))) {
                    kept.add(tuple);
                }
            }
            tuples = kept;
        }
        List<SortColumn> sorts = query.getSortColumns();
        if (!sorts.isEmpty()) {
            tuples.sort((a, b) -> {
                for (SortColumn sort : sorts) {
                    Object x = value(a, sort.getColumn());
                    Object y = value(b, sort.getColumn());
                    int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Criteria.compare(x, y);
                    if (c != 0) {
                        return sort.isAscending() ? c : -c;
                    }
                }
                return 0;
            });
        }
        return tuples;
    }

    private static boolean joins(Row base, String[] baseCols, Row ref, String[] refCols) {
        for (int i = 0; i < baseCols.length; i++) {
            Object x = base.get(baseCols[i]);
            Object y = ref.get(refCols[i]);
            if (x == null || y == null || Criteria.compare(x, y) != 0) {
                return false;
            }
        }
        return true;
    }

    private static <T> List<T> range(SelectQuery query, List<T> rows) {
        Range range = query.getRange();
        if (range == null) {
            return rows;
        }
        int from = Math.min(Math.max(range.getStartIndex() - 1, 0), rows.size());
        int to = range.getNumberOfObjects() <= 0 ? rows.size() : Math.min(from + range.getNumberOfObjects(), rows.size());
        return new ArrayList<>(rows.subList(from, to));
    }
}
