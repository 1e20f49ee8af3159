/*
 * Checks typed expressions that EasyBoard resolves in the form ${type:expression>variable}. The
 * expression is applied to the named string variable, or to no input when nothing follows ">". A
 * type that is not recognised, or an expression that finds nothing, leaves the text unresolvable.
 */
package com.github.dormevel.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.github.dormevel.common.EasyBoard;
import com.github.dormevel.common.UnresolvableExpressionException;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class QueryExpressionTest {
    private static final String O = EasyBoard.OWNER_GLOBAL;
    private EasyBoard board;

    @Before
    public void setUp() throws Exception {
        board = new EasyBoard(new Properties());
        // Stored as a plain string, so the jsonpath type must parse it as JSON each time it is
        // resolved.
        board.putString(O, "doc", "{\"a\": {\"b\": 1}}");
    }

    @Test
    public void jsonpathReadsTheJsonOfAStringVariable() throws Exception {
        // An object result is written back as compact JSON, while a number comes back as its plain
        // text.
        assertEquals("{\"b\":1}", board.resolve(O, "${jsonpath:$.a>doc}"));
        assertEquals("1", board.resolve(O, "${jsonpath:$.a.b>doc}"));
    }

    @Test
    public void jsEvaluatesJavascript() throws Exception {
        // Nothing follows ">", so the script runs with no input, and the integer result prints as
        // "3", not "3.0".
        assertEquals("3", board.resolve(O, "${js:1+2>}"));
    }

    @Test
    public void anUnknownTypeOrAMissingResultLeavesTheTextUnresolvable() {
        assertThrows(UnresolvableExpressionException.class, () -> board.resolve(O, "${xpath:/a>doc}"));
        assertThrows(UnresolvableExpressionException.class, () -> board.resolve(O, "${jsonpath:$.none>doc}"));
    }
}
