// Stand-in for the host's column definition used to create runtime tables.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
	private String columnName;
	private String dataType;
	private boolean nullable = true;
	private int maxLength;

	/** The table is the one whose TableDefinition holds this. */
	public void setTableName(String tableName) {
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
