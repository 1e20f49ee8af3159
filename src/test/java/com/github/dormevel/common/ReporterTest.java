/*
 * Builds one sample report, a step with text and an ok entry, then an ng entry outside it, and
 * checks its indented text, masking and dump.
 */
package com.github.dormevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ReporterTest {

	private static Reporter report() {
		Reporter reporter = new Reporter();
		// The pair gives the attribute name="login"; the last argument becomes the step's escaped
		// text.
		reporter.start("step", "name", "login", "pass <secret>");
		reporter.reportOK("done & dusted");
		reporter.end("step");
		reporter.reportNG("failed");
		return reporter;
	}

	@Test
	public void toStringIndentsTheEscapedXmlOfEachElement() {
		String[] lines = report().toString().split("\\R");
		// Five lines, the ng outside the step because end closed it first; each timestamp has 17
		// digits.
		assertEquals(5, lines.length);
		assertTrue(lines[0], lines[0].matches("<step name=\"login\" timestamp=\"[0-9]{17}\">"));
		assertEquals("  pass &lt;secret&gt;", lines[1]);
		assertTrue(lines[2], lines[2].matches("  <ok timestamp=\"[0-9]{17}\">done &amp; dusted</ok>"));
		assertEquals("</step>", lines[3]);
		assertTrue(lines[4], lines[4].matches("<ng timestamp=\"[0-9]{17}\">failed</ng>"));
	}

	@Test
	public void aMaskerWritesOverTheSecret() {
		Reporter reporter = report();
		// Set after reporting, the masker still applies, so masking happens when the text is
		// rendered.
		reporter.setMasker(new Masker("secret"));
		String text = reporter.toString();
		assertTrue(text, text.contains("pass &lt;******&gt;") && !text.contains("secret"));
	}

	@Test
	public void dumpWritesTheReportUnderTargetOutput() throws Exception {
		String name = "dump" + System.nanoTime();
		String text = report().dump(name);
		File[] files = new File("target/output").listFiles((dir, fn) -> fn.endsWith("_" + name + ".xml"));
		assertEquals(1, files.length);
		assertEquals(text, FileUtils.readFileToString(files[0], "UTF-8"));
	}
}
