/*
 * Parses the JSON body once at construction and answers JsonPath reads against it, returning null
 * on any failure.
 */
package com.github.dormevel.query;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import org.apache.log4j.Logger;

/**
 * Evaluates JsonPath expressions against a parsed JSON body.
 */
public class JsonpathQuery extends QueryBase {

    public static final Logger log = Logger.getLogger(JsonpathQuery.class.getName());

    private String body = null;

    private DocumentContext dc = null;

    public JsonpathQuery(String body) {
        this.body = body;
        // Parsing here means malformed JSON fails construction rather than each later query.
        this.dc = JsonPath.parse(body);
        log.warn(body);
    }

    @Override
    public Object query(String jsonpath, Object... params) {
        try {

            return dc.read(jsonpath);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Returns the raw body text as given, not a re-serialized document.
        return this.body;
    }

}
