/*
 * Holds process-wide static helpers: the active configuration, a console Reporter, a seeded
 * Random, working-directory and output paths, and a replaceable file lookup. tryLoggingJsonString
 * pretty-prints JSON text or objects, and maps also as a DataTable. It echoes them to the console
 * and writes them under outputDir, logging any failure only at debug level.
 * getUniqueNameWithinFolder picks a file name that no existing file uses.
 */
package com.github.dormevel.common;

import cucumber.api.DataTable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Sys {
	private static Logger log = Logger.getLogger(Sys.class.getName());

	public static Properties conf = Conf.getInstance();

	/**
	 * Null is ignored; a new configuration is also registered with WhiteBoard, which may throw.
	 */
	public static void setConf(Properties newConf) throws UnresolvableExpressionException {
		if (null != newConf) {
			conf = newConf;
			WhiteBoard.getInstance().register(conf);
		}
	}

	public static final Random RANDOM = new Random(System.currentTimeMillis());

	/**
	 * Tries the path as given, then under the parent directory, then under the working directory.
	 * Returns null when none exists or on any exception.
	 */
	private static IFileFinder fileFinder = new IFileFinder() {
		@Override
		public File find(String path) {
			try {
				File file = new File(path);
				if (file.exists()) {
					return file;
				}

				file = new File("../" + path);
				if (file.exists()) {
					return file;
				}

				file = new File(Sys.dir() + path);
				if (!file.exists()) {
					return null;
				}

				return file;
			} catch (Exception e) {
				return null;
			}
		}
	};

	public static void setFileFinder(IFileFinder newFileFinder) {
		if (null != newFileFinder) {
			fileFinder = newFileFinder;
		}
	}

	public static final Reporter out = new Reporter(System.out);
	public static final Scanner in = new Scanner(System.in);
	public static final String DIR = System.getProperty("user.dir");
	public static final String SEP = System.getProperty("file.separator");
	public static final String LBR = System.getProperty("line.separator");

	private static final String OUT = DIR + SEP + "target" + SEP + "output" + SEP;

	public static void sleep(long l) {
		try {
			Thread.sleep(l);
		} catch (InterruptedException e) {
		}
	}

	public static void behold(String prompt) {
		Sys.out.pl(prompt);
		Sys.out.pl(Sys.in.nextLine());
	}

	public static String dir() {
		return DIR + SEP;
	}

	public static String outputDir() {
		// The output property overrides the default target/output folder under the working
		// directory. Callers append file names directly, so the value needs a trailing separator.
		return conf.getProperty("output", OUT);
	}

	public static File findFile(String path) {
		return fileFinder.find(path);
	}

	public static void tryLoggingJsonString(String name, Object value) {
		String jsonString = null;
		String dtString = null;
		try {
			if (StringTools.isEmpty(name) || null == value) {
				return;
			}

			if (value instanceof String) {
				String sValue = (String) value;

				if (StringTools.isEmpty(sValue)) {
					return;
				}

				sValue = sValue.trim();
				// Only text that looks like a JSON object or array is logged.
				if (!sValue.startsWith("{") && !sValue.startsWith("[")) {
					return;
				}

				jsonString = EasyJson.prettyJson(sValue);
			} else {
				jsonString = EasyJson.prettyJson(value);

				DataTable dt = null;

				// A non-map value throws ClassCastException here and in the next block; it is only
				// logged and dt stays null. When both attempts succeed, the second, keyed by name,
				// wins.
				try {
					// Singular value, singular row;
					dt = DataTableTools.asDataTable((Map) value);
				} catch (Exception e) {
					log.debug(e.getMessage());
				}

				try {
					// Plural value, singular row;
					Map<String, Map<String, String>> maps = new HashMap<String, Map<String, String>>(1);
					maps.put(name, (Map) value);

					dt = DataTableTools.asDataTable(maps);
				} catch (Exception e) {
					log.debug(e.getMessage());
				}

				if (null != dt) {
					dtString = dt.toString();
				}
			}
		} catch (Exception e) {
			log.debug(e.getMessage());
		}

		try {
			if (!StringTools.isEmpty(jsonString)) {
				out.pl(name + "(Json)=\r\n" + jsonString);

				String logFileName = name + "_" + DateTimeTools.timestamp();
				FileUtils.writeStringToFile(new File(outputDir() + logFileName + ".json"), jsonString);
			}

			if (!StringTools.isEmpty(dtString)) {
				out.pl(name + "(DataTable)=\r\n" + dtString);

				String logFileName = name + "_" + DateTimeTools.timestamp();
				FileUtils.writeStringToFile(new File(outputDir() + logFileName + ".txt"), dtString);
			}
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
	}

	/**
	 * folderFullPath is concatenated directly, so it needs a trailing separator. E.g. with rep.xml
	 * and rep_1.xml present, the loop checks rep_1 and then rep_2, and returns rep_2. With
	 * override, an existing file is deleted and name is returned.
	 */
	public synchronized static String getUniqueNameWithinFolder(String folderFullPath, String name, String dotExt,
			boolean override) {
		String uniqueFullpath = folderFullPath + name + dotExt;
		if (override) {
			// Drop if exist;
			File file = new File(uniqueFullpath);
			if (file.exists()) {
				file.delete();
			}

			return name;
		}

		if (!new File(uniqueFullpath).exists()) {
			return name;
		}

		int seq = 0;
		while (new File(uniqueFullpath).exists()) {
			uniqueFullpath = folderFullPath + name + "_" + (++seq) + dotExt;
		}

		return name + "_" + seq;
	}

	public static void tryOutputFile(String fn, String s) {
		try {
			FileUtils.writeStringToFile(new File(outputDir() + fn), s);
		} catch (Exception e) {
		}
	}
}
