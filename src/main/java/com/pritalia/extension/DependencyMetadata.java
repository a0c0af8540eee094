/*
 * Pairs an extension's name with the server version range it declares, which may be null.
 */
package com.pritalia.extension;

public class DependencyMetadata
{
	public final String extensionName;
	private final VersionDependency serverDependency;

	public DependencyMetadata(String extensionName, VersionDependency serverDependency)
	{
		this.extensionName = extensionName;
		this.serverDependency = serverDependency;
	}

	/**
	 * Returns the range passed to the constructor as serverDependency.
	 */
	public VersionDependency getPritaliaDependency()
	{
		return serverDependency;
	}
}
