package com.pritalia.j2db.jmx;

/**
 * The solutions of the repository and their maintenance over JMX.
 */
public interface SolutionsMXBean
{
	SolutionData[] getSolutions();

	void flushAll();

	void flush(String name);

	void compact(String name);

	void delete(String name);

	void activateRelease(String name, int release);
}
