package com.pritalia.j2db.util.xmlxport;

/**
 * The version of an export file: the version of its xml format, the repository version it was made with, the label and
 * build number of the exporting application, and the digest of the version entry in the file.
 */
public class VersionInfo
{
	public int xmlVersion;
	public int repositoryVersion;
	public String versionLabel;
	public int buildNumber;
	/** the build time of the exporting application, -1 when unknown */
	public long timestamp = -1;
	private byte[] digest;

	public VersionInfo(int xmlVersion, int repositoryVersion, String versionLabel, int buildNumber)
	{
		this.xmlVersion = xmlVersion;
		this.repositoryVersion = repositoryVersion;
		this.versionLabel = versionLabel;
		this.buildNumber = buildNumber;
	}

	public int getXMLVersion()
	{
		return xmlVersion;
	}

	public int getRepositoryVersion()
	{
		return repositoryVersion;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public byte[] getDigest()
	{
		return digest;
	}

	public void setDigest(byte[] digest)
	{
		this.digest = digest;
	}

	@Override
	public String toString()
	{
		return xmlVersion + "." + repositoryVersion + (versionLabel != null ? " " + versionLabel : "") + (buildNumber >= 0 ? " (" + buildNumber + ')' : "");
	}
}
