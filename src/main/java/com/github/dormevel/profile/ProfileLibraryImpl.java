/*
 * Builds an in-memory index of string-to-string objects from one or more paths. A file is read as
 * an Excel workbook whose "view" sheet gives one object per row, and a folder is searched for
 * .json and .properties files, one object each. Each object gets the optional prefix applied, then
 * the objects from one path are indexed by a key header and merged into a single map, where a
 * later path replaces an entry with the same title. Lookups by title resolve the "prototype" entry
 * by merging the referenced object underneath the requested one.
 */
package com.github.dormevel.profile;

import com.github.dormevel.common.DataTableTools;
import com.github.dormevel.common.EasyExcel;
import com.github.dormevel.common.EasyJson;
import com.github.dormevel.common.ImmediateAbortException;
import com.github.dormevel.common.StringTools;
import com.github.dormevel.common.Sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Assert;

/**
 * Loads profiles from an Excel file (one object per row of the view sheet) or from a folder of
 * JSON and properties files (one object per file).
 */
public class ProfileLibraryImpl implements IProfileLibrary {

    private static final Logger log = Logger.getLogger(ProfileLibraryImpl.class.getName());

    /**
     * Sheet read from Excel documents
     */
    public static final String SHEET_VIEW = "view";

    /**
     * Objects indexed by the value of their key header
     */
    private Map<String, Map<String, String>> indexedMaps = new LinkedHashMap<>();

    public ProfileLibraryImpl(String... paths) {
        this(null, paths);
    }

    public ProfileLibraryImpl(String prefix, String... paths) {
        for (String path : paths) {
            List<Map<String, String>> maps = new ArrayList<>();
            File tryFile = Sys.findFile(path);
            // Assert.fail throws an AssertionError, so a bad path stops construction here rather
            // than being skipped.
            if (!tryFile.exists()) {
                Assert.fail("Invalid path: " + path);
            }
            if (tryFile.isFile()) {
                maps.addAll(loadExcelFile(prefix, tryFile));
            }
            else if (tryFile.isDirectory()) {
                maps.addAll(loadJsonFiles(prefix, tryFile));
                maps.addAll(loadPropertyFiles(prefix, tryFile));
            }
            else {
                Assert.fail("Unsupported source: " + tryFile.getAbsolutePath());
            }
            // The key header is chosen from the first object only: "title" if it has that key,
            // otherwise whatever key its key set yields first, so a folder whose first JSON lacks
            // "title" is indexed by that first key; a source with no objects adds nothing.
            if (maps.size() > 0) {
                String keyHeader = maps.get(0).containsKey(TITLE) ? TITLE : maps.get(0).keySet()
                        .iterator().next();
                Map<String, Map<String, String>> indexedMapsPerPath = DataTableTools
                        .dataTableAsMapsIndexedByKeyHeader(keyHeader, maps);
                // putAll means a title already loaded from an earlier path is overwritten by this
                // path's object.
                indexedMaps.putAll(indexedMapsPerPath);
            }
        }
    }

    private List<Map<String, String>> loadJsonFiles(String prefix, File rootFolder) {
        List<Map<String, String>> maps = new ArrayList<>();
        // The true flag makes the listing recursive, so files in subfolders are included; a read
        // failure aborts through Assert.fail instead of skipping the file.
        for (File file : FileUtils.listFiles(rootFolder, new String[] { "json" }, true)) {
            try {
                Map<String, String> map = EasyJson.readMap(FileUtils.readFileToString(file));
                maps.add(DataTableTools.addPrefix(prefix, map));
            }
            catch (IOException e) {
                Assert.fail("Cannot read file: " + file.getAbsolutePath());
            }
        }
        return maps;
    }

    private List<Map<String, String>> loadPropertyFiles(String prefix, File rootFolder) {
        List<Map<String, String>> maps = new ArrayList<>();
        for (File file : FileUtils.listFiles(rootFolder, new String[] { "properties" }, true)) {
            try (FileInputStream in = new FileInputStream(file)) {
                Properties prop = new Properties();
                prop.load(in);
                Map<String, String> map = DataTableTools.asMap(prop);
                maps.add(DataTableTools.addPrefix(prefix, map));
            }
            catch (IOException e) {
                Assert.fail("Cannot read file: " + file.getAbsolutePath());
            }
        }
        return maps;
    }

    private List<Map<String, String>> loadExcelFile(String prefix, File excelFile) {
        XSSFWorkbook workbook = null;
        try {
            workbook = new XSSFWorkbook(new FileInputStream(excelFile));
            XSSFSheet sheet = workbook.getSheet(SHEET_VIEW);
            if (null == sheet) {
                // Both this and the empty-sheet exception are caught below and replaced by a
                // generic "Cannot load Excel file" exception, so their text only reaches the log.
                throw new RuntimeException("Missing sheet: [" + SHEET_VIEW + "]");
            }
            List<Map<String, String>> maps = EasyExcel.asMaps(sheet, "default");
            if (null == maps || 0 == maps.size()) {
                throw new RuntimeException("Empty sheet: " + SHEET_VIEW);
            }
            return DataTableTools.addPrefix(prefix, maps);
        }
        catch (Exception e) {
            log.debug(e.getMessage());
            log.error(e.getMessage());
            throw new RuntimeException("Cannot load Excel file: " + excelFile.getAbsolutePath());
        }
        finally {
            // Close failures are logged, not thrown, so they never replace the result or the load
            // exception.
            try {
                if (null != workbook) {
                    workbook.close();
                }
            }
            catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    @Override
    public Iterable<? extends String> getTitles() {
        return indexedMaps.keySet();
    }

    @Override
    public Map<String, String> getObjectByTitle(String title, String... options) {
        // An unknown title aborts with ImmediateAbortException instead of returning null.
        if (!indexedMaps.containsKey(title)) {
            throw new ImmediateAbortException("No such title: " + title);
        }
        // Copying first keeps the stored object intact when the prototype key is removed below.
        Map<String, String> map = new LinkedHashMap<String, String>(indexedMaps.get(title));
        String prototypeTitle = map.remove(PROTOTYPE);
        // Apply prototype
        Map<String, String> result = new LinkedHashMap<>();
        if (!StringTools.isEmpty(prototypeTitle)) {
            // The prototype is resolved by this same method, so a prototype chain merges
            // recursively; its entries go in first and the requested object's own entries override
            // them, e.g. A={prototype=B, x=1} and B={x=0, y=2} give {x=1, y=2}.
            result.putAll(getObjectByTitle(prototypeTitle));
        }
        result.putAll(map);
        return result;
    }

}
