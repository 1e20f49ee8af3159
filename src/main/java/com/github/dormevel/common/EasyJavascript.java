package com.github.dormevel.common;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class EasyJavascript {
	public static Object evaluateJavascript(String script) throws Exception {
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
		if (null == engine) {
			throw new IllegalStateException("No JavaScript engine.");
		}
		return engine.eval(script);
	}
}
