/*
 * Serializes objects to and from XML with one shared XStream instance that uses the DOM driver.
 * Output is written as UTF-8, and the file variants open and close their streams with
 * try-with-resources.
 */
package com.github.dormevel.common;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class XStreamUtil {
	private static XStream xs;

	static {
		xs = new XStream(new DomDriver());
	}

	public static void write(Object object, OutputStream out) throws UnsupportedEncodingException {
		// The writer is not closed here, so the caller's stream stays open.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		xs.toXML(object, writer);
	}

	public static Object read(InputStream in) {
		return xs.fromXML(in);
	}

	public static void writeObjectToFile(Object object, String fullPath) throws FileNotFoundException, IOException {
		try (OutputStream out = new FileOutputStream(fullPath)) {
			writeObjectToStream(object, out);
		}
	}

	public static void writeObjectToStream(Object object, OutputStream outputStream) throws IOException {
		try {
			XStreamUtil.write(object, outputStream);
		} catch (UnsupportedEncodingException e) {
			// Converts the checked encoding exception, so callers handle only IOException.
			throw new IOException(e);
		}
	}

	public static Object readObjectFromFile(String fullPath) throws FileNotFoundException, IOException {
		try (InputStream in = new FileInputStream(fullPath)) {
			return readObjectFromStream(in);
		}
	}

	public static Object readObjectFromString(String string) {
		// String.getBytes() encodes with the platform default charset, not the UTF-8 used when
		// writing.
		return readObjectFromStream(new ByteArrayInputStream(string.getBytes()));
	}

	public static Object readObjectFromStream(InputStream inputStream) {
		return XStreamUtil.read(inputStream);
	}
}
