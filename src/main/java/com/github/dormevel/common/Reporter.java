/*
 * Builds XML-like reports, either in an in-memory UTF-8 buffer or straight onto a given
 * PrintStream. start and end write tags whose names are sanitized by n and whose text and
 * attribute values are XML-escaped. The report helpers wrap a message in a message, warning, ok or
 * ng element. In memory mode, toString pretty-prints and optionally masks the buffer, and dump
 * also writes it to a file and empties the buffer. The static helpers format timestamps and dates
 * and flatten exceptions to text.
 */
package com.github.dormevel.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A reporter. It can do 3 things - 1. Function as a Logger 2. Record the simplified request in XML 3. Generate any XML you
 * like (in that case you can hardly use the Reporter as a Logger as it doesn't generate tags at runtime but functions more
 * like a writer)
 */
public class Reporter {
	private static final SimpleDateFormat yyyyMMddHHmmssSSS = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	public static String getTimestamp() {
		return yyyyMMddHHmmssSSS.format(new Date());
	}

	private static final SimpleDateFormat mmDdYyyy = new SimpleDateFormat("MM-dd-yyyy");

	public static String mmDdYyyy() {
		return mmDdYyyy(new Date());
	}

	public static String mmDdYyyy(int amount, int field) {
		return mmDdYyyy(new Date(), amount, field);
	}

	public static String mmDdYyyy(Date date) {
		return mmDdYyyy(date, 0, 0);
	}

	/**
	 * field is a Calendar field constant; e.g. amount -1 with Calendar.DAY_OF_MONTH gives the
	 * previous day, while amount 0 skips the Calendar work entirely.
	 */
	public static String mmDdYyyy(Date date, int amount, int field) {
		if (0 == amount) {
			return mmDdYyyy.format(date);
		}

		Date newDate = addTo(date, amount, field);

		return mmDdYyyy.format(newDate);
	}

	private static Date addTo(Date date, int amount, int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		c.add(field, amount);

		return c.getTime();
	}

	public static String toString(Exception e) {
		StringBuilder msb = new StringBuilder();
		// Produces CRLF-separated lines: the class name, then the message, then each stack frame
		// indented by a tab.
		msb.append("\r\n" + e.getClass().getName());
		msb.append("\r\n" + e.getMessage());
		StackTraceElement[] st = e.getStackTrace();
		for (StackTraceElement ste : st) {
			msb.append("\r\n\t" + ste.toString());
		}

		return msb.toString();
	}

	/**
	 * Turns text into a tag or attribute name: XML-escapes it, then replaces each slash and each
	 * whitespace run with an underscore, e.g. "a b/c" becomes "a_b_c".
	 */
	public static String n(String s) {
		String r = StringEscapeUtils.escapeXml11(s);
		r = r.replace('/', '_');
		r = r.replaceAll("\\s+", "_");

		return r;
	}

	private Masker masker = null;
	private ByteArrayOutputStream baos = null;
	private PrintStream out = null;

	// Will report to memory;
	public Reporter() {
		init();
	}

	// Will report to the given stream directly;
	public Reporter(PrintStream out) {
		// A null buffer marks stream mode: toString returns empty text and dump writes an empty
		// file.
		this.baos = null;

		this.out = out;
	}

	private void init() {
		try {
			this.baos = new ByteArrayOutputStream();
			this.out = new PrintStream(baos, true, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public Masker getMasker() {
		return masker;
	}

	public void setMasker(Masker masker) {
		this.masker = masker;
	}

	@Override
	public String toString() {
		if (null == baos) {
			return ""; // Report to stream directly;
		}

		String data = new String(baos.toByteArray(), StandardCharsets.UTF_8);
		String text = EasyXml.prettyXml(data, false);
		if (null != getMasker()) {
			text = getMasker().mask(text);
		}

		return text;
	}

	public void p(String s) {
		this.out.print(s);
	}

	public void pl() {
		this.out.println();
	}

	public void pl(String l) {
		this.out.println(l);
	}

	/**
	 * Arguments are the element name, then name/value attribute pairs, then optional trailing
	 * text. E.g. ("a","k","v") prints <a timestamp="..." k="v">, and ("message","hi") prints
	 * <message timestamp="...">hi. Either way the element is left open for end.
	 */
	public void start(String... elAttsText) {
		if (null == elAttsText || elAttsText.length <= 0) {
			pl("<null>");
			return;
		}
		int i = 0;
		p("<" + n(elAttsText[i]) + " timestamp=\"" + getTimestamp() + "\"");
		if (1 == elAttsText.length) {
			// Open an element without attributes;
			p(">");
			return;
		}
		while (i < elAttsText.length) {
			i++;
			if (i >= elAttsText.length) {
				return;
			}
			if (1 == (elAttsText.length - i)) {
				p(">" + StringEscapeUtils.escapeXml11(elAttsText[i]));
				return;
			}
			p(" " + n(elAttsText[i]));
			i++;
			p("=\"" + StringEscapeUtils.escapeXml11(elAttsText[i]) + "\"");

			if (1 == (elAttsText.length - i)) {
				p(">");
			}
		}
	}

	public void end(String el) {
		if (null == el) {
			pl("</null>");
		} else {
			pl("</" + n(el) + ">");
		}

		// The extra blank line separates consecutive elements.
		pl();
	}

	public void startAndEnd(String... elAttsText) {
		if (null == elAttsText || elAttsText.length <= 0) {
			elAttsText = new String[] { "null" };
		}

		start(elAttsText);
		end(elAttsText[0]);
	}

	public void reportMessage(String message) {
		start("message", message);
		end("message");
	}

	public void reportMessage(Exception e) {
		this.reportMessage(this.toString(e));
	}

	public void reportWarning(String message) {
		start("warning", message);
		end("warning");
	}

	public void reportWarning(Exception e) {
		this.reportWarning(this.toString(e));
	}

	public void reportOK(String message) {
		start("ok", message);
		end("ok");
	}

	public void reportNG(String message) {
		start("ng", message);
		end("ng");
	}

	public void reportNG(Exception e) {
		this.reportNG(this.toString(e));
	}

	public void reportAsItIs(String s) {
		pl(s);
	}

	public String dump(String name) {
		String text = this.toString();
		// Clears the memory buffer after capturing it, so each dump holds only what was reported
		// since the previous dump.
		resetSb();

		try {
			// The path is relative to the working directory; on IOException the report is printed
			// to the console instead.
			String fn = "target/output/" + Reporter.getTimestamp() + "_" + name + ".xml";
			FileUtils.writeStringToFile(new File(fn), text);
		} catch (IOException e) {
			// Dump to console;
			System.out.println(text);
		}

		return text;
	}

	private void resetSb() {
		if (null != this.baos) {
			this.init();
		}
	}
}
