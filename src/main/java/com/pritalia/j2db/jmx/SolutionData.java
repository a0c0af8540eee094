/*
 * Immutable value holding one solution's name, active and latest release numbers, and type.
 */
package com.pritalia.j2db.jmx;

import java.beans.ConstructorProperties;

/**
 * One solution of the repository as shown by the solutions bean.
 */
public class SolutionData
{
	private final String name;
	private final int activeRelease;
	private final int latestRelease;
	private final int solutionType;

	@ConstructorProperties({ "name", "activeRelease", "latestRelease", "solutionType" })
	public SolutionData(String name, int activeRelease, int latestRelease, int solutionType)
	{
		this.name = name;
		this.activeRelease = activeRelease;
		this.latestRelease = latestRelease;
		this.solutionType = solutionType;
	}

	public String getName()
	{
		return name;
	}

	public int getActiveRelease()
	{
		return activeRelease;
	}

	public int getLatestRelease()
	{
		return latestRelease;
	}

	public int getSolutionType()
	{
		return solutionType;
	}
}
