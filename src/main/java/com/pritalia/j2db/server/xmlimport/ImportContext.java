package com.pritalia.j2db.server.xmlimport;

import java.rmi.RemoteException;
import java.util.jar.JarFile;

import com.pritalia.j2db.util.xmlxport.IXMLImportHandlerVersions11AndHigher;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

/**
 * What the readers of the entries of an export file use of the import that runs: the export file, its version and the
 * handler that stores what is read (with the channel to the user).
 */
public abstract class ImportContext
{
	protected final JarFile jarFile;
	protected final VersionInfo versionInfo;
	protected IXMLImportHandlerVersions11AndHigher importHandler;

	protected ImportContext(JarFile jarFile, VersionInfo versionInfo)
	{
		this.jarFile = jarFile;
		this.versionInfo = versionInfo;
	}

	public JarFile getJarFile()
	{
		return jarFile;
	}

	public IXMLImportHandlerVersions11AndHigher getImportHandler()
	{
		return importHandler;
	}

	/**
	 * @return the handler that stores the import in the server
	 * @throws RemoteException when the server can not be reached
	 */
	public IXMLImportHandlerVersions11AndHigher getServer() throws RemoteException
	{
		return importHandler;
	}

	public IXMLImportUserChannel getUserChannel()
	{
		return importHandler.getUserChannel();
	}

	/**
	 * @return the build number of the application that made the export
	 */
	public int getBuildNumber()
	{
		return versionInfo.buildNumber;
	}
}
