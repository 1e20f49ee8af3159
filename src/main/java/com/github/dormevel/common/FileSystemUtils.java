/*
 * Resolves a path to an existing file, trying it as given and then under user.dir.
 */
package com.github.dormevel.common;

import java.io.File;

public class FileSystemUtils {

    public static File findFile(String relativePath) {
        File file = new File(relativePath);
        // Fallback looks for the path inside user.dir.
        if (!file.exists())
            file = new File(System.getProperty("user.dir"), relativePath);
        // Returns null, not an exception, when neither candidate exists.
        if (!file.exists())
            return null;
        return file;
    }

}
