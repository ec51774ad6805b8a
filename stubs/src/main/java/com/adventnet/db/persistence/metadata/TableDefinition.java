// Stand-in for the host's table definition used to create runtime tables.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
	private String tableName;
	private final List<ColumnDefinition> columns = new ArrayList<>();
	private final List<IndexDefinition> indexes = new ArrayList<>();
	private PrimaryKeyDefinition primaryKey;

	/** The two flags change nothing here. */
	public TableDefinition(boolean system, boolean template) {
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void addColumnDefinition(ColumnDefinition columnDefinition) {
		columns.add(columnDefinition);
	}

	public List<ColumnDefinition> getColumnList() {
		return columns;
	}

	public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
		this.primaryKey = primaryKey;
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public void addIndex(IndexDefinition index) {
		indexes.add(index);
	}

	public List<IndexDefinition> getIndexes() {
		return indexes;
	}
}
