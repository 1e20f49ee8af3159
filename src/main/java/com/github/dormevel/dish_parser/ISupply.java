/*
 * Contract for an ordered, indexed supply of raw lines, each with a flavor and a trace stack. It
 * covers appending, inserting another supply at a position counted from the top, removal,
 * clearing, a poison flag, replacing part of a line's flavor, cloning and JSON output. Setting
 * lines and replacing flavors can throw BadSmellException.
 */
package com.github.dormevel.dish_parser;

import java.util.List;

/**
 * <b>ISupply.java</b>
 */
public interface ISupply {
	public List<String> getLines();
	
	public String getLine(int extIndex);
	
	public Flavor getFlavor(int extIndex);
	
	public void setLines(List<String> extRawLines) throws BadSmellException;
	
	public void setLines(String[] extRawLines) throws BadSmellException;
	
	public void appendSupply(ISupply extSupply);
	
	public void supplySupply(String extRawLine) throws BadSmellException;
	
	public void cutInSupply(ISupply extSupply, int extPositionFromTop);
	
	public ISupply getSupply(int extIndex);
	
	public void clear();
	
	public ISupply removeSupply(int extIndex);
	
	public void setPoison(boolean extIsPoison);
	
	public boolean isPoison();
	
	public boolean isEmpty();
	
	public int size();
	
	public boolean hasSupply(int extIndex);
	
	public String toString(int extIndex);
	
	public void beDelicious(boolean extDelicious) throws BadSmellException;
	
	public List<Trace> getStack(int extIndex);
	
	public void addStack(List<Trace> extStackToAdd);
	
	public List<SupplyLine> getSupplyLines();
	
	public void addStack(int extIndex, List<Trace> extStackToAdd);
	
	public void addStack(String extTraceName);
	
	public void replaceFlavor(int extIndex, Flavor.FlavorPart extFlavorPart, String extValue) throws BadSmellException;
	
	public ISupply clone();
	
	public String toJson();
}
