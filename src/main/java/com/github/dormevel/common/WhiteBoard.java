package com.github.dormevel.common;

/**
 * The program-wide board, made once with the configuration of Sys.
 */
public class WhiteBoard extends EasyBoard {
	private static WhiteBoard instance = null;

	private WhiteBoard() {
		super(Sys.conf);
	}

	public static synchronized WhiteBoard getInstance() {
		if (null == instance) {
			instance = new WhiteBoard();
		}
		return instance;
	}
}
