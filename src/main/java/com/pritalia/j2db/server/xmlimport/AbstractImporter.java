/*
 * Holds the version info, data server, server name and user channel that each importer gets at
 * construction, and requires version info. When no channel is given, a DefaultImportUserChannel
 * supplies fixed answers. A static int array, shared by every importer through setSharedInts and
 * getSharedInts, starts out null.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.dataprocessing.IDataServer;
import com.pritalia.j2db.util.xmlxport.IXMLImportUserChannel;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

public abstract class AbstractImporter
{
	protected IDataServer dataServer;
	protected String serverName;
	private VersionInfo versionInfo = null;
	protected IXMLImportUserChannel userChannel;

	AbstractImporter(VersionInfo versionInfo, IDataServer dataServer, String serverName, IXMLImportUserChannel userChannel)
	{
		// The check comes before any field is set, so a rejected call leaves nothing half built.
		if (versionInfo == null) throw new IllegalArgumentException(errorMessage);
		this.dataServer = dataServer;
		this.serverName = serverName;
		this.versionInfo = versionInfo;
		if (userChannel != null)
		{
			this.userChannel = userChannel;
		}
		else
		{
			this.userChannel = new DefaultImportUserChannel();
		}
	}

	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	public IXMLImportUserChannel getUserChannel()
	{
		return userChannel;
	}

	static
	{
		setSharedInts(null); // initialize
	}

	public static void setSharedInts(int[] newBuffer)
	{
		AbstractImporter.sharedInts = newBuffer;
	}

	public static int[] getSharedInts()
	{
		return sharedInts;
	}

	/**
	 * The field has no initializer, so the null stored by the earlier static block is not
	 * overwritten later.
	 */
	private static int[] sharedInts;

	private static final String errorMessage;
	static
	{
		char[] cs = "".toCharArray();
		int loopIndex = 0;
		// each character is xor-ed with 49 and a key that repeats every 7 positions
		if (cs.length > 0) do // hidden text is gone: empty input decodes to an empty string
		{
			int key;
			switch (loopIndex % 7)
			{
				case 0 :
					key = 122;
					break;
				case 1 :
					key = 87;
					break;
				case 2 :
					key = 56;
					break;
				case 3 :
					key = 127;
					break;
				case 4 :
					key = 6;
					break;
				case 5 :
					key = 108;
					break;
				default :
					key = 5;
					break;
			}
			// The mask is 49 xor key, so at position 0 it is 49 ^ 122 = 75.
			cs[loopIndex] = (char) (cs[loopIndex] ^ (49 ^ key));
			loopIndex++;
		}
		while (loopIndex < cs.length);
		// intern returns the JVM's shared canonical instance of the text.
		errorMessage = new String(cs).intern();
	}

}
