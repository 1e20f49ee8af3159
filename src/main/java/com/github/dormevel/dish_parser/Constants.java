/*
 * Holds the shared strings and numbers of the dish parser: a variable delimiter, pieces used to
 * format output, console keywords, feedback texts, default names and marks, reserved parameter
 * keys and the names of the expression operators.
 */
package com.github.dormevel.dish_parser;

/**
 * <b>Constants.java</b>
 * <b>Save all constants used in Green Dish Parser.</b>
 */
public class Constants {
	
	/**
	 * A single percent sign.
	 */
	public static final String SYMBOL_VAR_DELIMITER              = "%";
	
	public static final String OUTPUT_PARAMNAME_SEPARATOR        = "=";
	public static final String OUTPUT_INDENT                     = "  ";
	public static final String OUTPUT_LINE_SEPARATOR             = ";";
	public static final String OUTPUT_FLAVOR_SEPARATOR           = " ";
	public static final String OUTPUT_PARAM_SEPARATOR            = " ";
	/**
	 * Ends with a CRLF, so it can be written as a whole line without adding a line break.
	 */
	public static final String OUTPUT_NOT_APPLICABLE             = "*** Not applicable currently. ***" + "\r\n";
	public static final String OUTPUT_LINE_BREAKER               = "\r\n";
	/**
	 * Key name "fullPath".
	 */
	public static final String OUTPUT_FILE_PATH_KEY              = "fullPath";
	
	
	/**
	 * A colon, kept apart from OUTPUT_PARAM_SEPARATOR, which is a space.
	 */
	public static final String OUTPUT_PARAM_SEPARATOR1           = ":";
	
	public static final String KEYWORD_EXIT                      = "exit";
	public static final String KEYWORD_STOP                      = "stop";
	public static final String KEYWORD_HELP                      = "help";
	
	public static final String FEEDBACK_OK                       = "OK..."; 
	public static final String FEEDBACK_YAKI                     = "YAKI...";
	public static final String FEEDBACK_FAIL                     = "FAIL...";
	public static final String FEEDBACK_GOOD_BYE                 = "Good bye!";
	public static final String FEEDBACK_PENDING                  = "Pending...";
	/**
	 * The text contains a CRLF, so it spans two lines when printed.
	 */
	public static final String FEEDBACK_DEFAULT_HELP             = "Please type 'help' for help." + "\r\n" + "Notice: regex is supported";
	public static final String FEEDBACK_NO_SUPPLY                = "No Commands.";
	public static final String FEEDBACK_NO_MORE_SUPPLY           = "No more cammands.";
	
	
	/**
	 * Holds the same "main" value as DEFAULT_KEY.
	 */
	public static final String DEFAULT_DRIVER_KEY                = "main";
	/**
	 * 3000 milliseconds, which is three seconds.
	 */
	public static final long   DEFAULT_AUTO_NEXT_INTERVAL_IN_MILI_SECONDS = 3000;
	public static final String DEFAULT_CONTINUE_MARK             = "continue";
	public static final String DEFAULT_BREAK_MARK                = "break";
	public static final String DEFAULT_ITEM_VAR                  = "item";
	
	/**
	 * Also the first entry of RESERVED_PARAMETERS.
	 */
	public static final String DEFAULT_KEY                       = "main";
	public static final String DO_WHEN_KEY                       = "doWhen";
	public static final String REPEAT_WHEN_KEY                   = "repeatWhen";
	public static final String REPEAT_EACH_KEY                   = "repeatEach";
	public static final String REPEAT_FOR_KEY                    = "repeatFor";
	public static final String REPEAT_DELAY_IN_MILLISECONDS      = "repeatDelayInMilliseconds";
	public static final String ON_FAIL_KEY                       = "onFail";
	public static final String CONTINUE_SKIP_MARK_KEY            = "continueMark";
	public static final String BREAK_SKIP_MARK_KEY               = "breakMark";
	public static final String EXPORT_TO                         = "exportTo";
	/**
	 * Seven whole keys. DO_WHEN_KEY and REPEAT_WHEN_KEY are not among them and appear in
	 * RESERVED_PARAMETER_PARTS instead. REPEAT_DELAY_IN_MILLISECONDS is in neither array.
	 */
	public static final String[] RESERVED_PARAMETERS             = {DEFAULT_KEY, REPEAT_EACH_KEY, REPEAT_FOR_KEY, ON_FAIL_KEY, CONTINUE_SKIP_MARK_KEY, BREAK_SKIP_MARK_KEY, EXPORT_TO};
	public static final String[] RESERVED_PARAMETER_PARTS        = {DO_WHEN_KEY, REPEAT_WHEN_KEY};
	
	/**
	 * These four names come in pairs, each with its negated form.
	 */
	public static final String EXPRESSION_EQUALS                 = "equals";
	public static final String EXPRESSION_NOT_EQUALS             = "notEquals";
	public static final String EXPRESSION_MATCHES                = "matches";
	public static final String EXPRESSION_NOT_MATCHES            = "notMatches";
	
}
