/*
 * Metadata record for a root object. Its id, UUID and type are final, while its name and its
 * active and latest release numbers can change. Each setter calls flagChanged, so isChanged
 * reports edits until clearChanged is called.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

/**
 * Meta data of a root object: id, UUID, name, type and release numbers.
 */
public class RootObjectMetaData extends MetaData
{
	private static final long serialVersionUID = 1L;

	private final int rootObjectId;
	private final UUID rootObjectUuid;
	private String name;
	private final int objectTypeId;
	private int activeRelease;
	private int latestRelease;

	public RootObjectMetaData(int rootObjectId, UUID rootObjectUuid, String name, int objectTypeId, int activeRelease, int latestRelease)
	{
		this.rootObjectId = rootObjectId;
		this.rootObjectUuid = rootObjectUuid;
		this.name = name;
		this.objectTypeId = objectTypeId;
		this.activeRelease = activeRelease;
		this.latestRelease = latestRelease;
	}

	public int getRootObjectId()
	{
		return rootObjectId;
	}

	public UUID getRootObjectUuid()
	{
		return rootObjectUuid;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Flags a change even when the new name equals the old one, so any call marks the record
	 * changed.
	 */
	public void setName(String name)
	{
		this.name = name;
		flagChanged();
	}

	public int getObjectTypeId()
	{
		return objectTypeId;
	}

	public int getActiveRelease()
	{
		return activeRelease;
	}

	public void setActiveRelease(int activeRelease)
	{
		this.activeRelease = activeRelease;
		flagChanged();
	}

	public int getLatestRelease()
	{
		return latestRelease;
	}

	public void setLatestRelease(int latestRelease)
	{
		this.latestRelease = latestRelease;
		flagChanged();
	}

	/**
	 * Shows only the name, so a list of metadata displays root objects by name.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
