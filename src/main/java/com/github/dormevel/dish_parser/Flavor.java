/*
 * Splits one flavor string into parts using SyntaxSimple.PATTERN_FLAVOR. Group 2 gives the name,
 * group 4 the table name, group 6 the cut-in position, and group 1 only sets the delicious flag by
 * being present. The raw input is kept and returned by toString.
 */
package com.github.dormevel.dish_parser;

import com.github.dormevel.common.StringTools;

import java.util.regex.Matcher;

/**
 * <b>Flavor.java</b>
 * <b>Flavor class.</b>
 */
public class Flavor {
	
	/*
	 * Possible name part of a flavor. 
	 */
	public enum FlavorPart {
		TABLE_NAME,
		CUT_IN_AT,
		IS_DELICIOUS
	}
	
	private String raw = null;
	private String flavor = null;
	private String tableName = null;
	/**
	 * Stays -1 when no match sets it.
	 */
	private int cutinAt = -1;
	private boolean isDelicious = false;
	
	
	/**
	 * Blank or null input is refused. Each match overwrites every field, so with several matches
	 * the last one wins. If nothing matches, the name stays null and no exception is thrown.
	 */
	public Flavor(String sFlavorWithHints) throws BadSmellException{
		raw = sFlavorWithHints;
		if (sFlavorWithHints == null || sFlavorWithHints.trim().isEmpty()){
			throw new BadSmellException("Invalid name.");
		}
		
		Matcher matcher = SyntaxSimple.PATTERN_FLAVOR.matcher(sFlavorWithHints);
		while (matcher.find()){
			String sDelicious = matcher.group(1);
			String sFlavor = matcher.group(2);
			String sTable = matcher.group(4);
			String sCutinAt = matcher.group(6);
			
			if (sFlavor == null){
				throw new BadSmellException("Missing name.");
			}
			flavor = sFlavor;
			isDelicious = sDelicious != null;
			tableName = sTable;
			cutinAt = StringTools.parsePositiveInteger(sCutinAt);
		}
	}
	
	public String getFlavorName() {
		return flavor;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public int getCutinAt() {
		return cutinAt;
	}
	
	public boolean isDelicious() {
		return isDelicious;
	}
	
	public String getRaw() {
		return raw;
	}
	
	@Override
	public String toString(){
		return raw;
	}
}
