package com.pritalia.extension;

/**
 * The range of versions of the server an extension works with; a null bound is open.
 */
public class VersionDependency
{
	public final String minVersion;
	public final String maxVersion;

	public VersionDependency(String minVersion, String maxVersion)
	{
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
	}

	public boolean isCompatibleVersion()
	{
		String current = VersionStringUtils.getCurrentPritaliaVersion();
		return (minVersion == null || VersionStringUtils.compareVersions(current, minVersion) >= 0) &&
			(maxVersion == null || VersionStringUtils.compareVersions(current, maxVersion) <= 0);
	}
}
