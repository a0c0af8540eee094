package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;

import org.xml.sax.SAXException;

/**
 * Reads the version info of an export file or a solution jar: its version entry, parsed by the version info parser.
 */
public class VersionInfoReader
{
	private VersionInfoReader()
	{
	}

	/**
	 * @return the version info read from the version xml in the stream, with the build time as its timestamp
	 */
	public static VersionInfo readVersionInfo(String name, InputStream in) throws IOException, SAXException, RepositoryException
	{
		VersionInfoParser parser = new VersionInfoParser();
		VersionInfo versionInfo = parser.parse(new BufferedInputStream(in), name);
		versionInfo.timestamp = parser.buildTime;
		return versionInfo;
	}

	/**
	 * Reads the version entry of the jar. Its name is a hidden string that is gone (see XMLImportFactory), so the entry can't be found.
	 */
	public static VersionInfo readVersionInfo(JarFile jarFile) throws RepositoryException
	{
		throw new RepositoryException("The version entry of an export file can not be named in this build (hidden string), no version of " + jarFile.getName()); //$NON-NLS-1$
	}
}
