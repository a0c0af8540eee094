package com.pritalia.j2db.ui;

/**
 * The methods scripts call on every element of a form: its size and location.
 */
public interface IScriptBaseMethods
{
	public void js_setSize(int width, int height);

	public void js_setLocation(int x, int y);

	public int js_getWidth();
}
