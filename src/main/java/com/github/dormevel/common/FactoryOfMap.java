package com.github.dormevel.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copies a map variable, keeping its order.
 */
public class FactoryOfMap implements Keeper.IFactory<Map<String, String>> {
	@Override
	public Map<String, String> create(Map<String, String> from) {
		return new LinkedHashMap<String, String>(from);
	}
}
