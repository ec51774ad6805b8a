// Stand-in for the host's data object: rows held per table (table names case-insensitive).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {
	boolean isEmpty();

	boolean containsTable(String tableName);

	int size(String tableName);

	Row getRow(String tableName) throws DataAccessException;

	Row getRow(String tableName, Criteria criteria) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Iterator<Row> getRows(String tableName) throws DataAccessException;

	Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

	/** Held as a new row: Persistence.add/update insert it. */
	void addRow(Row row) throws DataAccessException;

	/** Marked as changed: Persistence.update writes its changed columns by primary key. */
	void updateRow(Row row) throws DataAccessException;
}
