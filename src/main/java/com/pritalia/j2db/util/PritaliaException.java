/*
 * Carries an error code and optional message values, and getMessage builds the text from both. The
 * default constructor uses code 0 with no values.
 */
package com.pritalia.j2db.util;

import com.pritalia.j2db.scripting.IScriptObject;

import java.util.Arrays;

/**
 * Base exception of the application: an error code with optional values for its message.
 */
public class PritaliaException extends Exception implements IScriptObject
{
	public static boolean flowFlag;
	public static boolean controlFlag;
	public static boolean alternateFlow;

	private final int errorCode;
	private final Object[] values;

	public PritaliaException()
	{
		this(0, null);
	}

	public PritaliaException(int errorCode)
	{
		this(errorCode, null);
	}

	public PritaliaException(int errorCode, Object[] values)
	{
		super();
		this.errorCode = errorCode;
		this.values = values;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public Object[] getValues()
	{
		return values;
	}

	@Override
	public String getMessage()
	{
		// With code 5, no values give "Error code 5" and values {a, b} give "Error code 5: [a,
		// b]"; code 0 with a single value gives that value alone.
		if (values == null || values.length == 0) return "Error code " + errorCode;
		if (errorCode == 0 && values.length == 1) return String.valueOf(values[0]);
		return "Error code " + errorCode + ": " + Arrays.toString(values);
	}
}
