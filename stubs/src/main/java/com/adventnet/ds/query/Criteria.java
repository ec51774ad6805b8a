// Stand-in for the host's query criteria: a comparison (codes in QueryConstants) or an AND/OR of two, as SQL or checked against a Row.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria {
	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final Criteria right;
	private final String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.operator = null;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	/** A new criteria; this one is left as it is. */
	public Criteria and(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "AND", criteria);
	}

	public Criteria or(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "OR", criteria);
	}

	public String toSQL(List<Object> values) {
		if (operator != null) {
			return "(" + left.toSQL(values) + " " + operator + " " + right.toSQL(values) + ")";
		}
		String col = fold(column.toSQL(values));
		if (value == null && (comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL)) {
			return col + (comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
		}
		if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
			List<Object> items = items(value);
			if (items.isEmpty()) {
				return comparator == QueryConstants.IN ? "1 = 0" : "1 = 1";
			}
			StringBuilder sb = new StringBuilder(col).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < items.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(fold(Column.valueSQL(items.get(i), values)));
			}
			return sb.append(')').toString();
		}
		Object val = comparator == QueryConstants.LIKE && value instanceof String ? ((String) value).replace('*', '%') : value;
		return col + " " + sqlOperator() + " " + fold(Column.valueSQL(val, values));
	}

	private String sqlOperator() {
		switch (comparator) {
		case QueryConstants.EQUAL: return "=";
		case QueryConstants.NOT_EQUAL: return "<>";
		case QueryConstants.LIKE: return "LIKE";
		case QueryConstants.GREATER_THAN: return ">";
		case QueryConstants.LESS_EQUAL: return "<=";
		case QueryConstants.LESS_THAN: return "<";
		default: throw new IllegalArgumentException("unsupported comparator " + comparator);
		}
	}

	private String fold(String sql) {
		return caseSensitive ? sql : "UPPER(" + sql + ")";
	}

	private static List<Object> items(Object value) {
		if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) value);
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
			return list;
		}
		return Arrays.asList(value);
	}

	/** Whether the row satisfies this criteria; columns are looked up in the row by name. */
	public boolean matches(Row row) {
		if (operator != null) {
			return operator.equals("AND") ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object actual = row.get(column.getColumnName());
		Object expected = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
		switch (comparator) {
		case QueryConstants.EQUAL: return expected == null ? actual == null : compare(actual, expected) == 0;
		case QueryConstants.NOT_EQUAL: return expected == null ? actual != null : actual != null && compare(actual, expected) != 0;
		case QueryConstants.LIKE:
			String regex = ("\\Q" + expected + "\\E").replace("*", "\\E.*\\Q");
			return actual != null && Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(actual)).matches();
		case QueryConstants.GREATER_THAN: return actual != null && compare(actual, expected) > 0;
		case QueryConstants.LESS_EQUAL: return actual != null && compare(actual, expected) <= 0;
		case QueryConstants.LESS_THAN: return actual != null && compare(actual, expected) < 0;
		case QueryConstants.IN:
		case QueryConstants.NOT_IN:
			boolean found = false;
			for (Object item : items(expected)) {
				found |= actual != null && compare(actual, item) == 0;
			}
			return found == (comparator == QueryConstants.IN);
		default: throw new IllegalArgumentException("unsupported comparator " + comparator);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compare(Object actual, Object expected) {
		if (actual == null || expected == null) {
			return actual == expected ? 0 : 2;
		}
		if (actual instanceof Number && expected instanceof Number) {
			return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
		}
		if (actual instanceof String || expected instanceof String) {
			return caseSensitive ? String.valueOf(actual).compareTo(String.valueOf(expected)) : String.valueOf(actual).compareToIgnoreCase(String.valueOf(expected));
		}
		if (actual instanceof Comparable && actual.getClass().isInstance(expected)) {
			return ((Comparable) actual).compareTo(expected);
		}
		return actual.equals(expected) ? 0 : 2;
	}

	@Override
	public String toString() {
		List<Object> values = new ArrayList<>();
		return toSQL(values) + (values.isEmpty() ? "" : " " + values);
	}
}
