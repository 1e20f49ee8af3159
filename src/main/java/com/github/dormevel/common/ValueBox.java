/*
 * Stores a query result as a singly linked chain of cells in row-major order, one cell per column
 * value. A chain starts from asHead, or from empty for a header-only result. Every appended cell
 * shares the head's metadata: connection settings, SQL, column names, head, tail and row count.
 * getTableHtml renders the header and the chain from the current cell onward as an HTML table.
 */
package com.github.dormevel.common;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.List;

public class ValueBox {
	public static final String STRING_TYPE = "String";

	// Singular parameters;
	private Object value = null;

	// Chain objects;
	private ValueBox next = null;

	// Common properties;
	private ValueBoxMetaData metaData = null;

	// The sequential structure is assembled by row and column numbers;
	private int row = 0;
	private int column = 0;

	public static ValueBox empty(String jdbcDriver, String url, String user, String password, String sql,
			List<String> tableNameList, List<String> columnNameList) {
		ValueBox empty = new ValueBox(null);

		empty.metaData = new ValueBoxMetaData();
		empty.metaData.setJdbcDriver(jdbcDriver);
		empty.metaData.setUrl(url);
		empty.metaData.setUser(user);
		empty.metaData.setPassword(password);
		empty.metaData.setSql(sql);
		// A zero row count makes getTableHtml emit only the header row.
		empty.metaData.setNumberOfRows(0); // numberOfRows=0!
		empty.metaData.setTableNameList(tableNameList);
		empty.metaData.setColumnNameList(columnNameList);
		empty.metaData.setHead(null);
		empty.metaData.setTail(null);

		return empty;
	}

	public ValueBox(Object value) {
		this.setValue(value);
	}

	public String getTableHtml(String css) {
		String tableHtml = "";

		// Null or blank css gives no class attribute; otherwise the trimmed name is quoted.
		String sClass = ((null == css) ? "" : ((css.trim().isEmpty()) ? "" : ("class='" + css.trim() + "'")));

		tableHtml += "<table " + sClass + " >";

		tableHtml += this.getThHtml();
		// Cells are rendered from this cell to the end of the chain, so call this on the head to
		// get the whole table.
		if (this.getNumberOfRows() > 0) {
			tableHtml += this.getTdHtml();
		}

		tableHtml += "</table>";

		return tableHtml;
	}

	/*
	 * Use this ValueBox as head of a sequence, and initiate the metadata;
	 */
	public void asHead(String jdbcDriver, String url, String user, String password, String sql,
			List<String> tableNameList, List<String> columnNameList) {
		metaData = new ValueBoxMetaData();
		metaData.setJdbcDriver(jdbcDriver);
		metaData.setUrl(url);
		metaData.setUser(user);
		metaData.setPassword(password);
		metaData.setSql(sql);
		metaData.setNumberOfRows(1); // numberOfRows=1!
		metaData.setTableNameList(tableNameList);
		metaData.setColumnNameList(columnNameList);
		metaData.setHead(this);
		metaData.setTail(this);
	}

	/**
	 * Requires asHead on the chain first; otherwise NGException is thrown.
	 */
	public void append(ValueBox newValueBox) throws NGException {
		if (newValueBox == null) {
			throw new NGException("Nothing to be appended.");
		}

		if (metaData == null) {
			throw new NGException("Missing metaData.");
		}

		// Share the metadata;
		newValueBox.metaData = metaData;

		// Connect with previous element;
		ValueBox tail = metaData.getTail();
		tail.setNext(newValueBox);

		// Automatically update (row, column) positions;
		int row = tail.getRow();
		int column = tail.getColumn();

		// Advances one column and wraps to a new row at the column count. E.g. with 3 columns, a
		// tail at (0,2) gives (1,0) and sets the row count to 2.
		++column;
		if (column >= metaData.getColumnNameList().size()) {
			column = 0;
			++row;
			metaData.setNumberOfRows(row + 1);
		}

		newValueBox.row = row;
		newValueBox.column = column;

		// Move the tail;
		metaData.setTail(newValueBox);
	}

	public boolean hasNext() {
		return (next != null);
	}

	public ValueBox getNext() {
		return next;
	}

	public void setNext(ValueBox next) {
		this.next = next;
	}

	public String getTableName() {
		// Looked up by column index, so the table name list must line up with the column name
		// list.
		return metaData.getTableNameList().get(this.column);
	}

	public String getColumnName() {
		return metaData.getColumnNameList().get(this.column);
	}

	public Object getValue() {
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			try {
				// Reads the whole CLOB as a string; getSubString positions start at 1, and a read
				// failure yields the text Unknown CLOB.
				return clob.getSubString(1, (int) clob.length());
			} catch (SQLException e) {
				return "Unknown CLOB";
			}
		}

		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	private String getThHtml() {
		StringBuilder trBuilder = new StringBuilder();
		trBuilder.append("<tr>");

		for (String columnName : metaData.getColumnNameList()) {
			trBuilder.append("<th>");
			trBuilder.append(columnName);
			trBuilder.append("</th>");
		}

		trBuilder.append("</tr>");

		return trBuilder.toString();
	}

	private String getTdHtml() {
		String tr = "";

		// Opens a row at column 0, closes it at the last column, then recurses along next, so
		// recursion depth grows with the number of remaining cells.
		int column = this.getColumn();
		if (column == 0) {
			tr += "<tr>";
		}

		Object value = this.getValue();
		String sValue = "";

		try {
			sValue = ((null == value) ? "(null)" : value.toString());
		} catch (Exception e) {
			sValue = "???";
		}

		tr += "<td>" + sValue + "</td>";

		if (column == metaData.getColumnNameList().size() - 1) {
			tr += "</tr>";
		}

		if (this.hasNext()) {
			tr += this.getNext().getTdHtml();
		}

		return tr;
	}

	public int getNumberOfRows() {
		return metaData.getNumberOfRows();
	}

	public ValueBox getHead() {
		return metaData.getHead();
	}

	public String getSql() {
		return metaData.getSql();
	}

	public String getDriver() {
		return metaData.getJdbcDriver();
	}

	public String getUrl() {
		return metaData.getUrl();
	}

	public String getUser() {
		return metaData.getUser();
	}
}
