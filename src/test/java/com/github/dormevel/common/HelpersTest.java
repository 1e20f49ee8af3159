/*
 * Checks that StringBufferAdaptor keeps a bounded tail and that findFile gives an existing file or
 * null.
 */
package com.github.dormevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void stringBufferAdaptorKeepsTheLastCharacters() {
		StringBufferAdaptor sb = new StringBufferAdaptor(5).append("abc").append("defg");
		// Capacity 5 over abcdefg keeps the last five characters, cdefg.
		assertEquals("cdefg", sb.substring(0, sb.length()));
	}

	@Test
	public void findFileGivesAnExistingFileOrNull() {
		assertTrue(FileSystemUtils.findFile("pom.xml").isFile());
		assertNull(FileSystemUtils.findFile("no-such-file.txt"));
	}
}
