package com.github.dormevel.cronjob;

import com.github.dormevel.common.NGException;

/**
 * <b>WorkException.java</b>
 * <b>Exception if error occurs in Worker.</b>
 */
public class WorkException extends NGException {
	public WorkException(String msg) {
		super(msg);
	}
}
