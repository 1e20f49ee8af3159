/*
 * Checks two Sys helpers, one of which replaces the static Sys.conf, so each test has its own
 * temporary folder. The first test installs a configuration whose keys must become readable
 * through the shared WhiteBoard. It then sends one record through Sys.tryLoggingJsonString and
 * checks that one JSON file and one text table appear in the output folder. The second test checks
 * how Sys.getUniqueNameWithinFolder avoids a taken file name, and that its overwrite flag removes
 * the existing file.
 */
package com.github.dormevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SysTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Captured when each test instance is built, before any test calls setConf, so tearDown can
	 * put back the configuration that other tests expect.
	 */
	private final Properties original = Sys.conf;

	@After
	public void tearDown() {
		Sys.conf = original;
	}

	@Test
	public void setConfRegistersItsKeysOnTheWhiteBoardAndSetsTheOutputFolder() throws Exception {
		Properties conf = new Properties();
		conf.setProperty("sysTestKey", "registered");
		conf.setProperty("output", folder.getRoot().getPath() + File.separator);
		// The board is fetched before setConf, so the resolve below shows that setConf writes into
		// this same shared instance.
		WhiteBoard board = WhiteBoard.getInstance();
		Sys.setConf(conf);
		assertEquals("registered", board.resolve("anyone", "${sysTestKey}"));

		Sys.tryLoggingJsonString("m", EasyBoardTest.map("id", "7"));
		// The part after the underscore varies, so the files are matched by pattern; exactly one
		// of each kind must come from the single call.
		File[] json = folder.getRoot().listFiles((dir, name) -> name.matches("m_[0-9]+\\.json"));
		File[] table = folder.getRoot().listFiles((dir, name) -> name.matches("m_[0-9]+\\.txt"));
		assertEquals(1, json.length);
		assertEquals(1, table.length);
		assertTrue(FileUtils.readFileToString(json[0], "UTF-8").contains("\"id\" : \"7\""));
		// The "id" header sets the column width to 2, so "7" is padded to "7 " and then closed
		// with " |", which gives "| 7  |"; (?s) lets the outer \s* match newlines.
		assertTrue(FileUtils.readFileToString(table[0], "UTF-8").matches("(?s)\\s*\\| id \\|\\s+\\| 7  \\|\\s*"));
	}

	@Test
	public void uniqueNameGetsASuffixWhenTheNameIsTaken() throws Exception {
		String dir = folder.getRoot().getPath() + File.separator;
		// Nothing exists yet, so the bare name comes back; once name.txt exists the suffix _1 is
		// added, while the true flag returns the bare name and deletes the existing file.
		assertEquals("name", Sys.getUniqueNameWithinFolder(dir, "name", ".txt", false));
		folder.newFile("name.txt");
		assertEquals("name_1", Sys.getUniqueNameWithinFolder(dir, "name", ".txt", false));
		assertEquals("name", Sys.getUniqueNameWithinFolder(dir, "name", ".txt", true));
		assertFalse(new File(dir, "name.txt").exists());
	}
}
