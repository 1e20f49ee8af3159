package com.github.dormevel.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values per owner, then per name, both in insertion order. Merging copies values through the
 * factory when there is one, so two owners never share a value; without one they are shared.
 */
public class Keeper<T> {

	public interface IFactory<T> {
		T create(T from);
	}

	private final Map<String, Map<String, T>> values = new LinkedHashMap<String, Map<String, T>>();
	private final IFactory<T> factory;

	public Keeper() {
		this(null);
	}

	public Keeper(IFactory<T> factory) {
		this.factory = factory;
	}

	public boolean containsKey(String owner, String key) {
		Map<String, T> map = values.get(owner);
		return null != map && map.containsKey(key);
	}

	public T get(String owner, String key) {
		Map<String, T> map = values.get(owner);
		return null == map ? null : map.get(key);
	}

	public T put(String owner, String key, T value) {
		return getAll(owner).put(key, value);
	}

	public T remove(String owner, String key) {
		Map<String, T> map = values.get(owner);
		return null == map ? null : map.remove(key);
	}

	public void remove(String owner) {
		values.remove(owner);
	}

	/**
	 * The owner's live map: what is removed from it is removed from the keeper.
	 */
	public Map<String, T> getAll(String owner) {
		return values.computeIfAbsent(owner, o -> new LinkedHashMap<String, T>());
	}

	/**
	 * Copies what the other keeper holds for the owner into this keeper's owner.
	 */
	public void merge(String owner, Keeper<T> other) {
		copy(owner, other.getAll(owner));
	}

	/**
	 * Copies what ownerFrom holds into ownerTo.
	 */
	public void merge(String ownerTo, String ownerFrom) {
		copy(ownerTo, getAll(ownerFrom));
	}

	/**
	 * Drops the owner's names that match the regular expression.
	 */
	public void removeAll(String owner, String regex) {
		getAll(owner).keySet().removeIf(key -> key.matches(regex));
	}

	private void copy(String owner, Map<String, T> from) {
		Map<String, T> to = getAll(owner);
		for (Map.Entry<String, T> entry : from.entrySet()) {
			T value = entry.getValue();
			to.put(entry.getKey(), (null == factory || null == value) ? value : factory.create(value));
		}
	}
}
