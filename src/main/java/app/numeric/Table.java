/*
 * Collects headers and rows, then build transposes them into one cell list per header, keyed in
 * header order.
 */
package app.numeric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a table column by column: headers first, then rows whose cells fill the columns in
 * header order. build() gives the header to column map that HtmlFormatter.buildTable takes.
 */
public class Table {
    private final List<String> headers = new ArrayList<>();
    private final List<String[]> rows = new ArrayList<>();

    public void addHeader(String header) {
        headers.add(header);
    }

    public void addRow(String... cells) {
        // The varargs array is kept as given, so a caller that passes its own array and later
        // changes it changes the row.
        rows.add(cells);
    }

    public Map<String, List<String>> build() {
        Map<String, List<String>> columns = new LinkedHashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            List<String> column = new ArrayList<>();
            for (String[] row : rows)
                column.add(i < row.length ? row[i] : "");
            // A repeated header replaces the earlier column but keeps that column's first
            // position.
            columns.put(headers.get(i), column);
        }
        return columns;
    }
}
