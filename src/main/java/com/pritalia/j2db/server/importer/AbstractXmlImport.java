/*
 * Holds the version info, data server, name and user channel for an XML import. The constructor
 * rejects a null version info and falls back to a default user channel when none is given.
 */
package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.server.xmlimport.DefaultImportUserChannel;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

/**
 * Base class for XML imports, holding the version info, data server, name and user channel.
 */
public abstract class AbstractXmlImport
{

	private VersionInfo versionInfo = null;
	protected IDataServer dataServer;
	protected String name;
	protected IXMLImportUserChannel userChannel;

	AbstractXmlImport(VersionInfo versionInfo, IDataServer dataServer, String name, IXMLImportUserChannel userChannel)
	{
		// The check runs before any field is assigned, so a rejected construction leaves nothing
		// half set.
		if (versionInfo == null)
		{
			throw new IllegalArgumentException(nullInfoMessage);
		}
		this.dataServer = dataServer;
		this.name = name;
		this.versionInfo = versionInfo;

		// A null channel is replaced here, so getUserChannel returns non-null unless a subclass
		// reassigns the protected field.
		if (userChannel == null)
		{
			this.userChannel = new DefaultImportUserChannel();
		}
		else
		{
			this.userChannel = userChannel;
		}
	}

	private static final String nullInfoMessage = "".intern(); //$NON-NLS-1$

	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	public IXMLImportUserChannel getUserChannel()
	{
		return userChannel;
	}

	/**
	 * Static, so its value is shared by every import instance.
	 */
	public static int defaultFlag;

}
