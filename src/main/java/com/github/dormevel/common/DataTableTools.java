package com.github.dormevel.common;

import cucumber.api.DataTable;
import gherkin.formatter.model.Comment;
import gherkin.formatter.model.DataTableRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataTableTools {

	/**
	 * Maps of maps give a header of the first inner map's keys and a row per inner map; any other
	 * map gives a header of its keys and one row of its values. The table has no converter:
	 * DataTable.create would start cucumber's own XStream.
	 */
	public static DataTable asDataTable(Map<String, ?> map) {
		List<List<String>> cells = new ArrayList<List<String>>();
		Object first = map.isEmpty() ? null : map.values().iterator().next();
		if (first instanceof Map) {
			List<String> header = new ArrayList<String>();
			for (Object key : ((Map<?, ?>) first).keySet()) {
				header.add(String.valueOf(key));
			}
			cells.add(header);
			for (Object inner : map.values()) {
				List<String> row = new ArrayList<String>(header.size());
				for (String key : header) {
					row.add(Objects.toString(((Map<?, ?>) inner).get(key), ""));
				}
				cells.add(row);
			}
		} else {
			List<String> row = new ArrayList<String>(map.size());
			for (Object value : map.values()) {
				row.add(Objects.toString(value, ""));
			}
			cells.add(new ArrayList<String>(map.keySet()));
			cells.add(row);
		}
		List<DataTableRow> rows = new ArrayList<DataTableRow>(cells.size());
		for (int i = 0; i < cells.size(); i++) {
			rows.add(new DataTableRow(Collections.<Comment>emptyList(), cells.get(i), i + 1));
		}
		return new DataTable(rows, null);
	}

	public static String mapToDataTableString(Map<String, String> map) {
		return asDataTable(map).toString();
	}

	/**
	 * The map in text written as Map.toString does, braces optional; null when a piece has no "=".
	 */
	public static Map<String, String> asMap(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String piece : StringTools.peel(text).split(",")) {
			String[] keyValue = piece.split("=", 2);
			if (2 != keyValue.length) {
				return null;
			}
			map.put(keyValue[0].trim(), keyValue[1].trim());
		}
		return map;
	}

	/**
	 * An ordered copy with the keys trimmed and null values made "".
	 */
	public static Map<String, String> normalizedMap(Map<String, String> map) {
		Map<String, String> normalized = new LinkedHashMap<String, String>(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			normalized.put(entry.getKey().trim(), Objects.toString(entry.getValue(), ""));
		}
		return normalized;
	}
}
