package com.github.dormevel.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON text of objects and objects of JSON text; Jackson's failures are rethrown unchecked.
 */
public class EasyJson {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * One line with a space after each ":" and ",".
	 */
	private static final MinimalPrettyPrinter ONE_LINE_WITH_SPACE = new MinimalPrettyPrinter() {
		@Override
		public void writeObjectFieldValueSeparator(JsonGenerator g) throws IOException {
			g.writeRaw(": ");
		}

		@Override
		public void writeObjectEntrySeparator(JsonGenerator g) throws IOException {
			g.writeRaw(", ");
		}
	};

	public static String prettyJson(Object object) {
		try {
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The JSON text indented again.
	 */
	public static String prettyJson(String json) {
		try {
			return prettyJson(MAPPER.readTree(json));
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String onelineJson(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String onelineJsonWithSpace(Map<String, String> map) {
		try {
			return MAPPER.writer(ONE_LINE_WITH_SPACE).writeValueAsString(map);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Objects come back as LinkedHashMaps, in the order of the text.
	 */
	public static Object readValue(String json) {
		try {
			return MAPPER.readValue(json, Object.class);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
