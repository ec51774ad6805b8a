// Stand-in for the host's data object implementation.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject {
	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	final Set<Row> added = new LinkedHashSet<>();
	final Set<Row> updated = new LinkedHashSet<>();

	private List<Row> rows(String tableName) {
		List<Row> rows = tables.get(tableName.toUpperCase(Locale.ROOT));
		return rows == null ? new ArrayList<Row>() : rows;
	}

	/** Holds a row read from the database. */
	void load(Row row) {
		tables.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(row);
	}

	public boolean isEmpty() {
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean containsTable(String tableName) {
		return !rows(tableName).isEmpty();
	}

	public int size(String tableName) {
		return rows(tableName).size();
	}

	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria) {
		Iterator<Row> rows = getRows(tableName, criteria);
		return rows.hasNext() ? rows.next() : null;
	}

	public Row getFirstRow(String tableName) {
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Iterator<Row> getRows(String tableName) {
		return new ArrayList<>(rows(tableName)).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		List<Row> matching = new ArrayList<>();
		for (Row row : rows(tableName)) {
			if (criteria.matches(row)) {
				matching.add(row);
			}
		}
		return matching.iterator();
	}

	public void addRow(Row row) {
		load(row);
		added.add(row);
	}

	public void updateRow(Row row) {
		updated.add(row);
	}

	@Override
	public String toString() {
		return tables.toString();
	}
}
