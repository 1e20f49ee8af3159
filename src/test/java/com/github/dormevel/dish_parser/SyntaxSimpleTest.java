/*
 * Checks the text parser, which breaks recipe text into blocks, then into sentences and words.
 * scanBlock reads one braced block, or a single line, from a Scanner and drops its comments.
 * splitSentences cuts that text at semicolons that lie outside quotes. Each sentence begins with a
 * flavor token: an optional "!" marks it as delicious, "@" adds a table name and "#" adds a cut-in
 * index. Flavor parses this token, and replaceFlavor and SupplyLine rewrite it one part at a time.
 * Several tests also cover the map and quote-aware split helpers and the removal of reserved
 * parameter names.
 */
package com.github.dormevel.dish_parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.dormevel.dish_parser.Flavor.FlavorPart;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.Test;

public class SyntaxSimpleTest {

	@Test
	public void scanBlockJoinsABlockWithoutItsComments() throws Exception {
		Scanner scanner = new Scanner("{\n  // note\n a b=1; /* gone */\n c \"d;}\"\n}\nrest");
		assertEquals("a b=1;  c \"d;}\"", SyntaxSimple.scanBlock(scanner));
		// With no opening brace the next call returns only the following line.
		assertEquals("rest", SyntaxSimple.scanBlock(scanner));
		assertEquals("say \"a\" \"b\"", SyntaxSimple.removeCommentBlocks("say /*c*/\"a\" \"b\""));
		// Both an unclosed brace and an unclosed quote are rejected.
		assertThrows(BadSmellException.class, () -> SyntaxSimple.scanBlock(new Scanner("{ a\n b")));
		assertThrows(BadSmellException.class, () -> SyntaxSimple.scanBlock(new Scanner("a \"b")));
	}

	@Test
	public void splitSentencesSplitsOutsideQuotesAndRejectsABadSentence() throws Exception {
		// Semicolons inside quotes stay in place, each sentence is trimmed, and the empty text
		// after the final semicolon is dropped.
		assertEquals(Arrays.asList("f a=1", "!g@t#2 b=\"x;y\""), SyntaxSimple.splitSentences("f a=1; !g@t#2 b=\"x;y\" ; "));
		// The sentence "=b" starts with a separator and has no flavor, so the whole text is
		// refused.
		assertThrows(BadSmellException.class, () -> SyntaxSimple.splitSentences("f a; =b"));
		assertThrows(BadSmellException.class, () -> SyntaxSimple.splitSentences("f a=\"b"));
	}

	@Test
	public void flavorHasFourParts() throws Exception {
		Flavor flavor = new Flavor("!f@t#3");
		assertEquals("f", flavor.getFlavorName());
		assertEquals("t", flavor.getTableName());
		assertEquals(3, flavor.getCutinAt());
		assertTrue(flavor.isDelicious());
		Flavor plain = new Flavor("g#0");
		assertNull(plain.getTableName());
		assertEquals(0, plain.getCutinAt());
		assertFalse(plain.isDelicious());
		// With no "#" part the cut-in index is -1, which keeps it apart from an explicit "#0".
		assertEquals(-1, new Flavor("h").getCutinAt());
		assertThrows(BadSmellException.class, () -> new Flavor(" "));
	}

	@Test
	public void replaceFlavorEditsEachPart() throws Exception {
		String line = "f@t1#3  a=1";
		// The two spaces after the flavor collapse to one in every result. An empty table name
		// removes "@t1", and a null cut-in removes "#3".
		assertEquals("f@t2#3 a=1", SyntaxSimple.replaceFlavor(line, FlavorPart.TABLE_NAME, "t2"));
		assertEquals("f#3 a=1", SyntaxSimple.replaceFlavor(line, FlavorPart.TABLE_NAME, ""));
		assertEquals("f@t1#5 a=1", SyntaxSimple.replaceFlavor(line, FlavorPart.CUT_IN_AT, "5"));
		assertEquals("f@t1 a=1", SyntaxSimple.replaceFlavor(line, FlavorPart.CUT_IN_AT, null));
		assertEquals("!f@t1#3 a=1", SyntaxSimple.replaceFlavor(line, FlavorPart.IS_DELICIOUS, "!"));
		assertEquals("f", SyntaxSimple.replaceFlavor("!f", FlavorPart.IS_DELICIOUS, ""));
		assertThrows(BadSmellException.class, () -> SyntaxSimple.replaceFlavor(line, FlavorPart.TABLE_NAME, "t 2"));
		// A table name containing a space, a cut-in with a leading zero, a prefix other than "!",
		// and a blank line are all refused.
		assertThrows(BadSmellException.class, () -> SyntaxSimple.replaceFlavor(line, FlavorPart.CUT_IN_AT, "01"));
		assertThrows(BadSmellException.class, () -> SyntaxSimple.replaceFlavor(line, FlavorPart.IS_DELICIOUS, "?"));
		assertThrows(BadSmellException.class, () -> SyntaxSimple.replaceFlavor(" ", FlavorPart.TABLE_NAME, "t"));
	}

	@Test
	public void buildMapAndSplitKeepQuotedText() {
		Map<String, Object> expected = new LinkedHashMap<String, Object>();
		expected.put("A", "10");
		expected.put("B", "x, y=z");
		expected.put("C", "");
		// Quotes keep "x, y=z" as one value and are removed from it, the spaces around each part
		// are trimmed, and a key with no "=" maps to "".
		assertEquals(expected, SyntaxSimple.buildMap("A=10, B= 'x, y=z', C ", ",", "="));

		StringNorm norm = new StringNorm("X");
		// The limit of 2 stops splitting after the first "=", and with the flag false the quotes
		// stay in the text. The norm records the shape of the result, here "X=X", with each part
		// replaced by X.
		assertEquals(Arrays.asList("a", "'b'=c"),
				SyntaxSimple.splitWithQuotedString("a='b'=c", "'", new String[] { "=" }, 2, false, norm));
		assertEquals("X=X", norm.toString());
		assertTrue(norm.toString().matches(SyntaxSimple.REGEX_MATCH_NORM_PATAMS));
		// Here the flag true strips the quotes, and the run of two spaces counts as one separator;
		// a null norm is accepted.
		assertEquals(Arrays.asList("x y", "z"),
				SyntaxSimple.splitWithQuotedString("\"x y\"  z", "\"", SyntaxSimple.WHITE_SPACES, 9, true, null));
	}

	@Test
	public void removeReservedParametersDropsReservedNamesAndParts() {
		Map<String, Object> elements = new LinkedHashMap<String, Object>();
		// Two exact reserved names and two reserved prefixes are mixed with one ordinary key; only
		// the ordinary key, "keep", should survive.
		for (String key : new String[] { "main", "onFail", "doWhen1", "repeatWhenX", "keep" }) {
			elements.put(key, "v");
		}
		// The proxy implements only the three IDish calls that removeReservedParameters makes, and
		// getElementKeySet filters by the given prefix. Any other call throws, so the test fails
		// if the method starts to depend on more of IDish.
		IDish dish = (IDish) Proxy.newProxyInstance(IDish.class.getClassLoader(), new Class<?>[] { IDish.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "removeElement":
						return elements.remove(args[0]);
					case "size":
						return elements.size();
					case "getElementKeySet":
						return elements.keySet().stream().filter(k -> k.startsWith((String) args[0])).collect(Collectors.toSet());
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		SyntaxSimple.removeReservedParameters(dish);
		assertEquals(Arrays.asList("keep"), Arrays.asList(elements.keySet().toArray()));
	}

	@Test
	public void supplyLineParsesItsFlavor() throws Exception {
		// The line is trimmed. replaceFlavor updates the stored text and also the parsed Flavor,
		// so the two stay in step.
		SupplyLine line = new SupplyLine("  !f@t#2 a=1 ");
		assertEquals("!f@t#2 a=1", line.getLine());
		assertEquals("t", line.getFlavor().getTableName());
		line.replaceFlavor(FlavorPart.TABLE_NAME, "u");
		assertEquals("!f@u#2 a=1", line.getLine());
		assertEquals("u", line.getFlavor().getTableName());
		assertThrows(BadSmellException.class, () -> new SupplyLine(null));
		// A single blank entry makes the whole list fail.
		assertThrows(BadSmellException.class, () -> SupplyLine.getSupplyLines(Arrays.asList("f", " ")));
	}
}
