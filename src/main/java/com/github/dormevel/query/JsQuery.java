/*
 * Evaluates a JavaScript string, ignoring params; any exception yields null, so null also means
 * failure.
 */
package com.github.dormevel.query;

import com.github.dormevel.common.EasyJavascript;

public class JsQuery extends QueryBase {

    @Override
    public Object query(String javascript, Object... params) {
        try {

            return EasyJavascript.evaluateJavascript(javascript);
        } catch (Exception e) {
            return null;
        }
    }

}
