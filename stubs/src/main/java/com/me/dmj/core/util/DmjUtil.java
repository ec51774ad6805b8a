// Stand-in for the host's DMJ utility base class: string, JSON, time and hash helpers, and query helpers over the query layer.
package com.me.dmj.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.me.dmj.core.factory.DmSingletonIndicator;

import javax.servlet.http.HttpServletRequest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class DmjUtil implements DmSingletonIndicator {
	private static final Persistence PERSISTENCE = new Persistence();

	protected DmjUtil() {
	}

	public static boolean isStringEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isStringValid(String str) {
		return !isStringEmpty(str);
	}

	/** The dev/test setup flag: setting host.csez=true. */
	public static boolean isCsez() {
		return Boolean.getBoolean("host.csez");
	}

	/** A new list holding first then second. */
	public static <T> List<T> concatLists(List<? extends T> first, List<? extends T> second) {
		List<T> list = new ArrayList<>(first);
		list.addAll(second);
		return list;
	}

	public static Criteria andCriteria(Criteria first, Criteria second) {
		return first == null ? second : first.and(second);
	}

	public static Criteria orCriteria(Criteria first, Criteria second) {
		return first == null ? second : first.or(second);
	}

	/** For example 3723004 ms gives "1h 2m 3s 4ms"; zero parts are left out, and 0 gives "0ms". */
	public static String formatDurationMS(long durationMs) {
		long[] parts = { durationMs / 86400000L, durationMs / 3600000L % 24, durationMs / 60000L % 60, durationMs / 1000L % 60, durationMs % 1000 };
		String[] units = { "d", "h", "m", "s", "ms" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != 0) {
				sb.append(sb.length() == 0 ? "" : " ").append(parts[i]).append(units[i]);
			}
		}
		return sb.length() == 0 ? "0ms" : sb.toString();
	}

	public static String longDateToString(Long epochMs) {
		return epochMs == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(epochMs));
	}

	public static String getErrLogMsgWithArgs(String msg, Object... args) {
		return MessageFormat.format(msg, args);
	}

	/** A hash over the values; deep also hashes the contents of nested arrays. */
	public static int getHashCode(boolean deep, Object... values) {
		return deep ? Arrays.deepHashCode(values) : Arrays.hashCode(values);
	}

	public static String getI18NMsg(String i18nKey) {
		return I18N.getMsg(i18nKey);
	}

	/** True for the JDK's unmodifiable collection wrappers; false for null. */
	public static boolean isUnmodifiableCollection(Collection<?> collection) {
		return collection != null && collection.getClass().getName().startsWith("java.util.Collections$Unmodifiable");
	}

	public static Persistence getPersistenceLite() {
		return PERSISTENCE;
	}

	public static String getPrettyJSON(org.json.JSONObject json) {
		return json.toString(2);
	}

	public static String getPrettyJSON(org.json.JSONArray json) {
		return json.toString(2);
	}

	/** The JSON object text, indented. */
	public static String getPrettyJSON(String json) {
		return new org.json.JSONObject(json).toString(2);
	}

	public static org.json.simple.JSONArray executeSelectQuery(SelectQuery selectQuery) throws DataAccessException {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			return executeSelectQuery(connection, selectQuery);
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** One JSONObject per row, keyed by each column's alias, else its name. */
	@SuppressWarnings("unchecked")
	public static org.json.simple.JSONArray executeSelectQuery(Connection connection, SelectQuery selectQuery) throws DataAccessException {
		List<Column> columns = new ArrayList<>();
		org.json.simple.JSONArray array = new org.json.simple.JSONArray();
		for (Object[] row : query(connection, selectQuery, columns)) {
			org.json.simple.JSONObject object = new org.json.simple.JSONObject();
			for (int i = 0; i < row.length; i++) {
				object.put(key(columns.get(i)), row[i]);
			}
			array.add(object);
		}
		return array;
	}

	/** As executeSelectQuery, as org.json (a null value is JSONObject.NULL). */
	public static org.json.JSONArray executeDmSelectQuery(SelectQuery selectQuery) throws DataAccessException {
		List<Column> columns = new ArrayList<>();
		org.json.JSONArray array = new org.json.JSONArray();
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			for (Object[] row : query(connection, selectQuery, columns)) {
				org.json.JSONObject object = new org.json.JSONObject();
				for (int i = 0; i < row.length; i++) {
					object.put(key(columns.get(i)), row[i] == null ? org.json.JSONObject.NULL : row[i]);
				}
				array.put(object);
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		return array;
	}

	private static String key(Column column) {
		return column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
	}

	private static List<Object[]> query(Connection connection, SelectQuery selectQuery, List<Column> columns) throws DataAccessException {
		String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
		try {
			return RelationalAPI.getInstance().executeQuery(connection, selectQuery, sql, columns, new ArrayList<String>());
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " in " + sql, e);
		}
	}

	public static SelectQuery formSelectQuery(String baseTable, Criteria criteria, ArrayList<Column> selectColumns, GroupByClause groupByClause,
			ArrayList<SortColumn> sortColumns, ArrayList<Join> joins, Range range) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
		joins.forEach(selectQuery::addJoin);
		selectQuery.addSelectColumns(selectColumns);
		sortColumns.forEach(selectQuery::addSortColumn);
		selectQuery.setCriteria(criteria);
		selectQuery.setGroupByClause(groupByClause);
		selectQuery.setRange(range);
		return selectQuery;
	}

	/** COUNT(DISTINCT CASE WHEN column IS NOT NULL THEN column END), read as an Integer, under the column's alias. */
	public static Column getDistinctIntegerCountCaseExpressionColumn(Column column) {
		return typed(Column.createFunction("COUNT", Column.createFunction("DISTINCT", Column.createFunction("CASEWHEN",
				new Criteria(column, null, 1), column, null))), column.getColumnAlias(), Types.INTEGER);
	}

	public static Column getMaxOfColumn(String tableName, String columnName, String columnAlias, int sqlType) {
		return typed(Column.createFunction("MAX", Column.getColumn(tableName, columnName)), columnAlias, sqlType);
	}

	/** COUNT(column), read as an Integer, under the column's alias. */
	public static Column getCountOfColumn(Column column) {
		return typed(Column.createFunction("COUNT", column), column.getColumnAlias(), Types.INTEGER);
	}

	private static Column typed(Column column, String alias, int sqlType) {
		column.setColumnAlias(alias);
		column.setType(sqlType);
		return column;
	}

	/** Runs selectQueryStr (the query's SQL, possibly with FOR UPDATE OF ..) on the connection, binding the query's values. */
	public static DataObject execSelectQuery(Connection connection, SelectQuery selectQuery, String selectQueryStr, Logger logger) throws DataAccessException {
		return PERSISTENCE.get(connection, selectQuery, selectQueryStr);
	}

	public SecurityRequestWrapper getSecurityRequestWrapper(HttpServletRequest request) {
		return request instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) request : new SecurityRequestWrapper(request);
	}
}
