/*
 * Round-trips a small object through XStreamUtil, first by a file and then by an in-memory stream
 * read back as a string. Point defines value equality so that the freshly read copies compare
 * equal to the original.
 */
package com.github.dormevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Objects;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XStreamUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The reads return new instances, so equals compares the fields; hashCode uses only x, which
	 * stays consistent with equals.
	 */
	static class Point {
		String name;
		int x;

		Point(String name, int x) {
			this.name = name;
			this.x = x;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Point && ((Point) o).x == x && Objects.equals(((Point) o).name, name);
		}

		@Override
		public int hashCode() {
			return x;
		}
	}

	@Test
	public void anObjectGoesToAFileAndAStringAndComesBackEqual() throws Exception {
		Point point = new Point("p", 3);
		String path = new File(folder.getRoot(), "point.xml").getPath();
		// /proc/self/fd lists the descriptors this process has open, which exists only on Linux.
		// If the count has not grown after the write and read, both calls closed their file
		// streams.
		int openFiles = new File("/proc/self/fd").list().length;
		XStreamUtil.writeObjectToFile(point, path);
		assertEquals(point, XStreamUtil.readObjectFromFile(path));
		assertTrue("the file streams are closed", new File("/proc/self/fd").list().length <= openFiles);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XStreamUtil.writeObjectToStream(point, out);
		// The stream bytes are decoded as UTF-8 so that they can go through the string reader.
		assertEquals(point, XStreamUtil.readObjectFromString(out.toString("UTF-8")));
	}
}
