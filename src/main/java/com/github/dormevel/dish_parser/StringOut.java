package com.github.dormevel.dish_parser;

/**
 * <b>StringOut.java</b>
 * <b>Appendable string object.</b>
 */
public class StringOut {
	
	private StringBuilder theString = new StringBuilder();
	
	/**
	 * Reset
	 */
	public void reset() {
		theString.delete(0, theString.length());
	}
	
	/**
	 * Append new string
	 * 
	 * @param extValue
	 */
	public void append(String extValue) {
		theString.append(extValue);
	}
	
	/**
	 * To String
	 */
	@Override
	public String toString(){
		return theString.toString();
	}


}
