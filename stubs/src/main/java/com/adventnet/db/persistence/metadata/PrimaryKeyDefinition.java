// Stand-in for the host's primary key definition.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {
	private String name;
	private final List<String> columnNames = new ArrayList<>();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The table is the one whose TableDefinition holds this. */
	public void setTableName(String tableName) {
	}

	public void addColumnName(String columnName) {
		columnNames.add(columnName);
	}

	public List<String> getColumnNames() {
		return columnNames;
	}
}
