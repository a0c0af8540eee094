/*
 * Base for importers that read root objects out of a jar file. The constructor stores the entry,
 * SQL engine, path and user channel for subclasses to use in importFromJar, and getEntry hands the
 * entry back to callers.
 */
package com.pritalia.j2db.server.xmlxport;

import com.pritalia.j2db.dataprocessing.SQLEngine;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;

import java.util.jar.JarFile;

public abstract class AbstractImporter
{
	private ImportEntry entry = null;
	protected String path;
	protected SQLEngine engine;
	protected XMLImportUserChannel channel;

	/**
	 * A null entry is rejected before any field is set. A null channel is replaced by a
	 * DefaultImportUserChannel, so subclasses can use channel without checking it.
	 */
	AbstractImporter(ImportEntry entry, SQLEngine engine, String path, XMLImportUserChannel channel) throws RepositoryException
	{
		//Constructor
		if (entry == null)
		{
			throw new IllegalArgumentException(text);//$NON-NLS-1$
		}

		this.engine = engine;
		this.path = path;
		this.entry = entry;

		if (channel == null)
		{
			channel = new DefaultImportUserChannel();
		}
		this.channel = channel;
	}

	abstract IRootObject[] importFromJar(final JarFile jar, final boolean doUsersImport) throws RepositoryException;

	public ImportEntry getEntry()
	{
		return entry;
	}

	private static final String text;
	static
	{
		final char[] c = "".toCharArray();//$NON-NLS-1$
		for (int i = 0, l = c.length; i < l; i++)
		{
			c[i] ^= switch (i % 5)//
			{
				case 0 -> 'z';
				case 1 -> '1';
				case 2 -> '\n';
				case 3 -> 14;
				default -> ']';
			};
		}
		text = new String(c).intern();
	}
}
