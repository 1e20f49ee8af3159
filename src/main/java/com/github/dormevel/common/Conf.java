package com.github.dormevel.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's configuration: conf.properties, read once, or empty when there is none.
 * Sys reads it in its static initialiser, so this class must not use Sys.
 */
public class Conf {
	private static Properties instance = null;

	public static synchronized Properties getInstance() {
		if (null == instance) {
			instance = new Properties();
			File file = FileSystemUtils.findFile("conf.properties");
			if (null != file) {
				try (InputStream in = new FileInputStream(file)) {
					instance.load(in);
				} catch (IOException e) {
					throw new RuntimeException("Cannot read " + file.getAbsolutePath(), e);
				}
			}
		}
		return instance;
	}
}
