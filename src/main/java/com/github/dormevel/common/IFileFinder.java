package com.github.dormevel.common;

import java.io.File;

public interface IFileFinder {
	/**
	 * Returns the file found for the path, or null when there is none.
	 */
	File find(String path);
}
