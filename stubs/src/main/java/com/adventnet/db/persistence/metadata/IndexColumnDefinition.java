// Stand-in for the host's index column definition.
package com.adventnet.db.persistence.metadata;

public class IndexColumnDefinition {
	private final String columnName;

	public IndexColumnDefinition(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}
}
