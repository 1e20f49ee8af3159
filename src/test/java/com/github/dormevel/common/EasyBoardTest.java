/*
 * Tests EasyBoard on a fresh board per test, configured with c=conf and seeded for owner "me" with
 * strings a and n and maps m and e; the assertions fix resolution, functions, conditions, storage,
 * cloning and lookup order.
 */
package com.github.dormevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class EasyBoardTest {
	private static final String O = "me";
	private EasyBoard board;

	/**
	 * An odd count of arguments throws on the last key.
	 */
	static Map<String, String> map(String... keyValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	@Before
	public void setUp() throws Exception {
		Properties conf = new Properties();
		conf.setProperty("c", "conf");
		board = new EasyBoard(conf);
		board.putString(O, "a", "Hello");
		board.putString(O, "n", "5");
		board.putMap(O, "m", map("k", "V", "j", "2"));
		// A map whose only value is empty, for the condition forms about empty values.
		board.putMap(O, "e", map("k", ""));
	}

	@Test
	public void resolvesVariablesMapKeysAndNestedFunctions() throws Exception {
		assertEquals("Hello V hello", board.resolve(O, "${a} ${m.k} ${lowercase>${a}}"));
		// A missing map key resolves to empty, while a missing variable below throws.
		assertEquals("[]", board.resolve(O, "[${m.missing}]"));
		// A whole map resolves to one-line JSON with a space after each colon and comma, in
		// insertion order.
		assertEquals("{\"k\": \"V\", \"j\": \"2\"}", board.resolve(O, "${m}"));
		assertThrows(UnresolvableExpressionException.class, () -> board.resolve(O, "${nope}"));
		// Further texts are fallbacks tried in turn: ${nope} fails, so ${a}! gives Hello!.
		assertEquals("Hello!", board.resolve(O, "${nope}", "${a}!", "${n}"));
	}

	@Test
	public void resolvesFunctions() throws Exception {
		// Items that name a variable give its value and the others stay: a becomes Hello, x stays
		// x.
		assertEquals("Hello;x", board.resolve(O, "${list>;>a;x}"));
		assertEquals("x", board.resolve(O, "${list>,>x,y,z>0}"));
		assertEquals("y", board.resolve(O, "${list>|>x|y>1}"));
		// The %[...] form applies a function to each item, so a,y gives HELLO,Y.
		assertEquals("HELLO,Y", board.resolve(O, "${list>,>a,y>%[uppercase^@]}"));
		assertEquals("02/01/2024 03:04",
				board.resolve(O, "${cvtDt>2024-01-02 03:04>yyyy-MM-dd HH:mm>UTC>dd/MM/yyyy HH:mm>UTC}"));
		// 03:04 UTC plus one day, shown in Tokyo at UTC+9, is 12:04 on the 3rd.
		assertEquals("03/01/2024 12:04",
				board.resolve(O, "${cvtDt>2024-01-02 03:04>yyyy-MM-dd HH:mm>UTC>+1d>dd/MM/yyyy HH:mm>Asia/Tokyo}"));
		assertEquals("v1 v1", board.resolve(O, "${store>s>v1} ${s}"));
		// remove yields the value it takes out, so m.k resolves empty afterwards.
		assertEquals("V[]", board.resolve(O, "${remove>m.k}[${m.k}]"));
		assertEquals("x y", board.resolve(O, "${peel>(x y)}"));
		assertEquals("true", board.resolve(O, "${eval>a is Hello}"));
		assertTrue(board.resolve(O, "${random>4}").matches("[0-9]{4}"));
		DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		assertEquals(LocalDate.now().plusDays(2).format(iso), board.resolve(O, "${today>2>yyyy-MM-dd}"));
		assertEquals(LocalDate.now().minusDays(1).format(iso), board.resolve(O, "${now>-1d>yyyy-MM-dd}"));
		// now takes a signed offset with a unit; the unknown unit w makes the text unresolvable.
		assertThrows(UnresolvableExpressionException.class, () -> board.resolve(O, "${now>1w>yyyy-MM-dd}"));
		// m lost k to the remove above, so its table holds only j and 2.
		String table = board.resolve(O, "${map2dt>m}");
		assertTrue(table, table.contains("| j |") && table.contains("| 2 |") && !table.contains("k"));
		board.putString(O, "t", "{x=1, y=2}");
		// A string in Map.toString form is read as a map, while a plain string comes back
		// unchanged.
		assertTrue(board.resolve(O, "${map2dt>t}").matches("(?s)\\s*\\| x \\| y \\|\\s+\\| 1 \\| 2 \\|\\s*"));
		assertEquals("Hello", board.resolve(O, "${map2dt>a}"));
	}

	@Test
	public void evaluatesEachForm() {
		// x is never stored, and an unknown name counts as empty, so both forms about x hold.
		String[] yes = { "true", "x is empty", "a is not empty", "m is a map", "a is not a map",
				"m contains non-empty values", "e contains only empty values", "x contains only empty values",
				"n is greater than 3", "n is equal or greater than 5", "a matches H.*o", "a does not match B.*",
				"a is not Bye", "a is Hello", "${a} is Hello" };
		String[] no = { "false", "a is empty", "x is not empty", "a is a map", "m contains only empty values",
				"e contains non-empty values", "n is greater than 5", "n is equal or greater than 6", "a matches B.*",
				"a does not match Hello", "a is not Hello", "a is Bye" };
		for (String condition : yes) {
			assertTrue(condition, board.evaluate(O, condition));
		}
		for (String condition : no) {
			assertFalse(condition, board.evaluate(O, condition));
		}
	}

	@Test
	public void evaluatesLiteralsRegisteredEvaluatorsAndRejectsOtherText() throws Exception {
		board.putString(O, "r", "a+b");
		// As a regular expression a+b does not match the text a+b, so equal literal text must
		// count as a match.
		assertTrue(board.evaluate(O, "r matches a+b"));
		board.registerEvaluator(O, "ready", () -> true);
		assertTrue(board.evaluate(O, "ready"));
		// Text that fits no form aborts rather than evaluating false.
		assertThrows(ImmediateAbortException.class, () -> board.evaluate(O, "gibberish"));
	}

	@Test
	public void storesMapsAndListsThatCombineBackInOrder() throws Exception {
		Map<String, Map<String, String>> rows = new LinkedHashMap<String, Map<String, String>>();
		rows.put("r2", map("id", "2"));
		rows.put("r1", map("id", "1"));
		// The outer map's order is kept, so r2 comes back before r1.
		board.storeMaps(O, "rows", rows);
		assertEquals(Arrays.asList(map("id", "2"), map("id", "1")), board.combine(O, "rows"));
		board.storeMaps(O, "none", new LinkedHashMap<String, Map<String, String>>());
		assertEquals(Arrays.asList(), board.combine(O, "none"));

		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", 7);
		row.put("note", null);
		Map<String, String> copied = new LinkedHashMap<String, String>();
		// Each name gets the prefix and each value becomes text, null becoming empty.
		board.putAll(copied, Arrays.asList(row), "r_", new HashSet<String>());
		assertEquals(map("r_id", "7", "r_note", ""), copied);

		List<String> list = Arrays.asList("x", "y");
		board.putList(O, "l", list);
		assertEquals(list, board.getList(O, "l"));
		assertEquals("y", board.resolve(O, "${l.1}"));

		board.putString(O, "key", "name");
		// The name is resolved before storing, so ${key} stores under name; names are trimmed as
		// well.
		board.putString(O, "${key}", "stored");
		board.putMap(O, " sp ", map("k", "V"));
		assertEquals("stored V", board.resolve(O, "${name} ${sp.k}"));
	}

	@Test
	public void cloneCopiesMapsSoTheOwnersDoNotShareThem() throws Exception {
		board.clone(O, "other");
		// Removing m.k under other leaves me's m intact, so clone gave other its own copy.
		assertEquals("V", board.resolve("other", "${remove>m.k}"));
		assertEquals("", board.resolve("other", "${m.k}"));
		assertEquals("V", board.resolve(O, "${m.k}"));
	}

	@Test
	public void removeAllDropsTheMatchingNamesOfTheOwner() throws Exception {
		board.putString(O, "tmp1", "x");
		board.putMap(O, "tmpMap", map("k", "v"));
		board.removeAll(O, "tmp.*");
		assertFalse(board.containsString(O, "tmp1"));
		assertFalse(board.containsMap(O, "tmpMap"));
		assertTrue(board.containsString(O, "a"));
	}

	@Test
	public void looksUpTheOwnerThenGlobalThenTheConfiguration() throws Exception {
		// Lookup goes from the owner to the global owner to the configuration, and an owner
		// without its own c sees the global one.
		assertEquals("conf", board.resolve(O, "${c}"));
		board.putString(EasyBoard.OWNER_GLOBAL, "c", "global");
		assertEquals("global", board.resolve(O, "${c}"));
		board.putString(O, "c", "mine");
		assertEquals("mine", board.resolve(O, "${c}"));
		assertEquals("global", board.resolve("someone", "${c}"));
		assertNull(board.getGlobalMapIfNotMine("someone", "m"));
	}

	@Test
	public void protectedKeysAreMaskedAndCannotBeResolved() throws Exception {
		board.setProtectedKeys(new String[] { "password" });
		board.putString(O, "db.password", "secret");
		board.putString(O, "password", "secret");
		String json = board.jsonStringVars(O);
		assertTrue(json.contains("******") && !json.contains("secret"));
		// Resolving a protected name aborts rather than giving out its value.
		assertThrows(ImmediateAbortException.class, () -> board.resolve(O, "${password}"));
	}
}
