/*
 * Evaluates a script with the JDK's JavaScript engine, looked up afresh on each call.
 */
package com.github.dormevel.common;

import javax.script.ScriptEngineManager;

public class EasyJavascript {
	public static Object evaluateJavascript(String script) throws Exception {
		return new ScriptEngineManager().getEngineByName("javascript").eval(script);
	}
}
