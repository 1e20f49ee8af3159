/*
 * Contract for a dish: a flavor plus a map of named elements that can be set, merged, read,
 * removed and counted, lookups that take several names, a supply, and a view of the elements as an
 * options map.
 */
package com.github.dormevel.dish_parser;

import java.util.Map;
import java.util.Set;

/**
 * <b>IDish.java</b>
 */
public interface IDish {
	
	public Flavor getFlavor();
	
	public boolean containsElement(String elementName);
	
	public void setElements(Map<String, Object> elements);
	
	public Object getElement(String elementName);
	
	public void setElement(String elementName, Object elementValue);
	
	public Object removeElement(String elementName);
	
	public Set<String> getElementKeySet();
	
	public Set<String> getElementKeySet(String type);
	
	public boolean hasElements();
	
	public void addAllElements(Map<String, Object> elements);
	
	public String getStringElement(String... names);
	
	public ISupply getSupply();
	
	public int size();
	
	public int getPositiveIntegerElement(String... names);
	
	public Map<String, Object> asOptions(); 
}
