// Stand-in for the host's query join: an INNER (2) or LEFT (1) join on column pairs or on a criteria.
package com.adventnet.ds.query;

import java.util.List;

public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final String[] baseTableColumns;
	private final String[] referencedTableColumns;
	private final Criteria joinCriteria;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
		this(Table.getTable(baseTable), Table.getTable(referencedTable), baseTableColumns, referencedTableColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
		this(baseTable, referencedTable, baseTableColumns, referencedTableColumns, null, joinType);
	}

	public Join(String baseTable, String referencedTable, Criteria joinCriteria, int joinType) {
		this(Table.getTable(baseTable), Table.getTable(referencedTable), null, null, joinCriteria, joinType);
	}

	private Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, Criteria joinCriteria, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseTableColumns = baseColumns;
		this.referencedTableColumns = referencedColumns;
		this.joinCriteria = joinCriteria;
		this.joinType = joinType;
	}

	public Table getReferencedTable() {
		return referencedTable;
	}

	public String toSQL(List<Object> values) {
		StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(referencedTable.toSQL(values)).append(" ON ");
		if (joinCriteria != null) {
			return sb.append(joinCriteria.toSQL(values)).toString();
		}
		for (int i = 0; i < baseTableColumns.length; i++) {
			sb.append(i > 0 ? " AND " : "").append(Column.getColumn(baseTable.getTableAlias(), baseTableColumns[i]).toSQL(values)).append(" = ")
					.append(Column.getColumn(referencedTable.getTableAlias(), referencedTableColumns[i]).toSQL(values));
		}
		return sb.toString();
	}
}
