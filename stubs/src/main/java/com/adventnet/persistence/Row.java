// Stand-in for the host's persistence row: one table's column values, looked up case-insensitively.
package com.adventnet.persistence;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row {
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, String> types = new HashMap<>();
	final Set<String> changed = new LinkedHashSet<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	private static String key(String columnName) {
		return columnName.toUpperCase(Locale.ROOT);
	}

	public String getTableName() {
		return tableName;
	}

	/** The value; binary values come back as a fresh ByteArrayInputStream. */
	public Object get(String columnName) {
		Object value = values.get(key(columnName));
		return value instanceof byte[] ? new ByteArrayInputStream((byte[]) value) : value;
	}

	public void set(String columnName, Object value) {
		values.put(key(columnName), value);
		changed.add(key(columnName));
	}

	public Long getLong(String columnName) {
		Object value = values.get(key(columnName));
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public Integer getInt(String columnName) {
		Object value = values.get(key(columnName));
		return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
	}

	public String getString(String columnName) {
		Object value = values.get(key(columnName));
		return value == null ? null : value.toString();
	}

	/** The database type name ("INTEGER", "BIGINT", "CHARACTER VARYING", ...) of a column read from the database. */
	public String getColumnType(String columnName) {
		return types.get(key(columnName));
	}

	/** Sets a value read from the database, with its type; not counted as a change. */
	void load(String columnName, Object value, String type) {
		values.put(key(columnName), value);
		types.put(key(columnName), type);
	}

	Map<String, Object> values() {
		return values;
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
