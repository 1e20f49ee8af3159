/*
 * Plain mutable holder: every field starts null or zero and changes only through its setter, which
 * stores the given value, lists included, without checks or copies.
 */
package com.github.dormevel.common;

import java.util.List;

/**
 * What the boxes of one ValueBox sequence share: the query they came from, the names of their
 * columns, the row count, and the head and tail of the chain.
 */
public class ValueBoxMetaData {
	/**
	 * Connection settings and the SQL text are only kept; nothing here opens a connection or runs
	 * the query.
	 */
	private String jdbcDriver = null;
	private String url = null;
	private String user = null;
	private String password = null;
	private String sql = null;
	/**
	 * Stays 0 until set; nothing here ties it to the boxes between head and tail.
	 */
	private int numberOfRows = 0;
	private List<String> tableNameList = null;
	private List<String> columnNameList = null;
	/**
	 * Each end has its own setter and neither touches the other, so whoever builds the chain sets
	 * both.
	 */
	private ValueBox head = null;
	private ValueBox tail = null;

	public String getJdbcDriver() {
		return jdbcDriver;
	}

	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public int getNumberOfRows() {
		return numberOfRows;
	}

	public void setNumberOfRows(int numberOfRows) {
		this.numberOfRows = numberOfRows;
	}

	public List<String> getTableNameList() {
		return tableNameList;
	}

	public void setTableNameList(List<String> tableNameList) {
		this.tableNameList = tableNameList;
	}

	public List<String> getColumnNameList() {
		return columnNameList;
	}

	public void setColumnNameList(List<String> columnNameList) {
		this.columnNameList = columnNameList;
	}

	public ValueBox getHead() {
		return head;
	}

	public void setHead(ValueBox head) {
		this.head = head;
	}

	public ValueBox getTail() {
		return tail;
	}

	public void setTail(ValueBox tail) {
		this.tail = tail;
	}
}
