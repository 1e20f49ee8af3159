/*
 * One supply line: trimmed text, the Flavor parsed from it, and a trace stack. setLine takes the
 * flavor part from SyntaxSimple.slideFlavor and parses it, so construction and replaceFlavor throw
 * BadSmellException on a bad flavor. Two static helpers convert lists between raw strings and line
 * objects.
 */
package com.github.dormevel.dish_parser;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>SupplyLine.java</b>
 */
public class SupplyLine{
	public static List<String> getStringLines(List<SupplyLine> extSupplyLines){
		List<String> stringLines = new ArrayList<>(extSupplyLines.size());
		for (SupplyLine supplyLine: extSupplyLines){
			stringLines.add(supplyLine.getLine());
		}
		return stringLines;
	}
	
	/**
	 * The first bad line aborts the whole conversion, so no partial list is returned.
	 */
	public static List<SupplyLine> getSupplyLines(List<String> extSupplyLines) throws BadSmellException{
		List<SupplyLine> supplyLines = new ArrayList<>(extSupplyLines.size());
		for (String stringLine: extSupplyLines){
			supplyLines.add(new SupplyLine(stringLine));
		}
		return supplyLines;
	}
	
	private String line = null;
	/**
	 * getStack hands out a copy, so only addTrace and addStack change this list.
	 */
	private List<Trace> traceStack = new ArrayList<>();
	private Flavor flavor = null;
	
	public SupplyLine(String extLine) throws BadSmellException{
		setLine(extLine);
	}

	public String getLine(){
		return line;
	}
	
	public void setLine(String extLine) throws BadSmellException{
		// Null becomes an empty string, which has no flavor and is refused.
		line = extLine == null ? "" : extLine.trim();
		// line is assigned before parsing, so if parsing fails the new text is kept while flavor
		// still holds the previous value.
		flavor = new Flavor(SyntaxSimple.slideFlavor(line)[0]);
	}

	public List<Trace> getStack(){
		return new ArrayList<>(traceStack);
	}
	
	public void addTrace(Trace trace) {
		traceStack.add(trace);
	}
	
	public void addStack(List<Trace> extStack){
		traceStack.addAll(extStack);
	}
	
	public Flavor getFlavor(){
		return flavor;
	}

	/**
	 * Rewrites the text through SyntaxSimple and then re-parses it with setLine.
	 */
	public void replaceFlavor(Flavor.FlavorPart extFlavorPart, String extValue) throws BadSmellException{
		setLine(SyntaxSimple.replaceFlavor(line, extFlavorPart, extValue));
	}
	
	@Override
	public String toString(){
		// The trace list is followed directly by the line, with no separator between them.
		String s = "";
		s += traceStack == null ? "[]" : traceStack.toString();
		s += this.getLine();
		return s;
	}
	
	@Override
	public Object clone(){
		try{
			SupplyLine supplyLine = new SupplyLine(this.getLine());
			supplyLine.addStack(traceStack);
			return supplyLine;
		}
		catch (BadSmellException e){
			return null;
		}
	}
}
