/*
 * Pairs a ResultCode with an optional payload object.
 */
package com.github.dormevel.common;

/**
 * Data bean for generic result of some functional method.
 *
 */
public class Result {
	public enum ResultCode {
		INVALID_INPUT, SUCCESS, FAIL
	};

	/**
	 * These shared instances are mutable and carry no payload. Setting a field on one changes it
	 * for every holder, so build a new Result when a payload is needed.
	 */
	public static Result INVALID_INPUT = new Result(ResultCode.INVALID_INPUT, null);
	public static Result SUCCESS = new Result(ResultCode.SUCCESS, null);
	public static Result FAIL = new Result(ResultCode.FAIL, null);

	public Result(ResultCode resultCode, Object result) {
		this.resultCode = resultCode;
		this.result = result;
	}

	private ResultCode resultCode = null;
	private Object result = null;

	public ResultCode getResultCode() {
		return resultCode;
	}

	public void setResultCode(ResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
