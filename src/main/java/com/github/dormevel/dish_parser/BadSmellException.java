package com.github.dormevel.dish_parser;

/**
 * <b>BadSmellException.java</b>
 * <b>The exception when there's error in the dish recipe.</b>
 */
public class BadSmellException extends Exception{
	public BadSmellException(String text){
		super(text);
	}
}
