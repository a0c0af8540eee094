package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.SortedList;

/**
 * Default filter implementation, listing no solutions, logging filter messages to the Debug
 * logging facility.
 *
 */
public class DefaultSolutionFilter implements SolutionChannel
{

	public void info(String message, int severity)
	{
		if (severity < 3)
		{
			Debug.trace("[" + severity + logPrefix + message); //$NON-NLS-1$
		}
		else
		{
			Debug.error("[" + severity + logPrefix + message); //$NON-NLS-1$
		}
	}

	public SortedList sortSolutions(SortedList solutions)
	{
		return solutions;
	}

	public boolean isValidSolution(Solution solution)
	{
		return false;
	}

	public String getSolutionName(Solution solution)
	{
		return null;
	}

	private static final String logPrefix;
	// each char is xored with a key that depends on its position
	static
	{
		char c0[] = "".toCharArray();
		for (int i0 = 0, xor = 0; i0 < c0.length; i0++, xor = i0 % 5)
		{
			switch (xor)
			{
				case 0 :
				{
					c0[i0] = (char)(c0[i0] ^ 108);
					break;
				}
				case 1 :
				{
					c0[i0] = (char)(c0[i0] ^ 55);
					break;
				}
				case 2 :
				{
					c0[i0] = (char)(c0[i0] ^ 49);
					break;
				}
				case 3 :
				{
					c0[i0] = (char)(c0[i0] ^ 106);
					break;
				}
				default :
				{
					c0[i0] = (char)(c0[i0] ^ 96);
					break;
				}
			}
		}
		logPrefix = new String(c0).intern();
	}
}
