/*
 * Checks ValueBox, a linked chain of single values whose head carries the connection details, the
 * table list and the column names. Appended values fill the columns from left to right and then
 * start a new row, and getTableHtml renders the chain as an HTML table with one header row.
 */
package com.github.dormevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ValueBoxTest {
	private static final List<String> TABLES = Arrays.asList("t", "t");
	private static final List<String> COLUMNS = Arrays.asList("c1", "c2");

	@Test
	public void appendedBoxesFillTheColumnsRowByRow() throws Exception {
		// Four values (a, b, c, null) over two columns give two rows; the null value renders as
		// "(null)".
		ValueBox head = new ValueBox("a");
		head.asHead("driver", "url", "user", "password", "sql", TABLES, COLUMNS);
		for (String value : new String[] { "b", "c", null }) {
			head.append(new ValueBox(value));
		}
		assertEquals(2, head.getNumberOfRows());
		assertEquals("<table class='grid' ><tr><th>c1</th><th>c2</th></tr><tr><td>a</td><td>b</td></tr>"
				+ "<tr><td>c</td><td>(null)</td></tr></table>", head.getTableHtml("grid"));
		// Appending a null box is refused, and so is appending to a box that was never turned into
		// a head with asHead.
		assertThrows(NGException.class, () -> head.append(null));
		assertThrows(NGException.class, () -> new ValueBox("x").append(new ValueBox("y")));
	}

	@Test
	public void anEmptyBoxHasOnlyTheHeaderRow() {
		ValueBox empty = ValueBox.empty("driver", "url", "user", "password", "sql", TABLES, COLUMNS);
		// A blank class name leaves the class attribute out of the tag, which leaves two spaces
		// inside it; with no values only the header row is written.
		assertEquals("<table  ><tr><th>c1</th><th>c2</th></tr></table>", empty.getTableHtml(" "));
	}
}
