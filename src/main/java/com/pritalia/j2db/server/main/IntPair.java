/*
 * A mutable pair of ints whose fields callers read and write directly.
 */
package com.pritalia.j2db.server.main;

public class IntPair
{
	public int first;
	public int second;
	
	IntPair(int f, int s){ first = f; second = s; }
}
