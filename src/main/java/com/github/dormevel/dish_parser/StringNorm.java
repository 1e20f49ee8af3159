/*
 * A StringOut that also carries a fixed placeholder. Null or blank input throws
 * InvalidParameterException, and the stored value is trimmed.
 */
package com.github.dormevel.dish_parser;

import java.security.InvalidParameterException;

/**
 * <b>StringNorm.java</b>
 * <b>String object holding a text placeholder.</b>
 */
public class StringNorm extends StringOut {
	
	private String textPlaceholder = null;
	
	public StringNorm(String extTextPlaceholder){
		if (extTextPlaceholder == null || extTextPlaceholder.trim().isEmpty()){
			throw new InvalidParameterException();
		}
		textPlaceholder = extTextPlaceholder.trim();
	}

	
	/**
	 * @category GETTER
	 */
	public String getTextPlaceholder() {
		return textPlaceholder;
	}

}
