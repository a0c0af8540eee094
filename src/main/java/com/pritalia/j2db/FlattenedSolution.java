package com.pritalia.j2db;

/**
 * The solution with its modules flattened into one; the client classes of this build read only its static flags.
 */
public class FlattenedSolution
{
	public static int flowFlag;
	public static int controlFlag;
}
