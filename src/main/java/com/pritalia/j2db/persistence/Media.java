package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

/**
 * A media item (image or file) of a solution. Its data is read from the repository blob on first use.
 */
public class Media extends AbstractBase implements ISupportUpdateableName
{
	private static final long serialVersionUID = 1L;

	private transient byte[] loadedData;
	private byte[] permanentData;

	public Media(ISupportChilds parent, int elementId, UUID uuid)
	{
		super(IRepository.MEDIA, parent, elementId, uuid);
	}

	public String getName()
	{
		return getTypedProperty(StaticContentSpecLoader.PROPERTY_NAME);
	}

	public void updateName(IValidateName validator, String name) throws RepositoryException
	{
		setTypedProperty(StaticContentSpecLoader.PROPERTY_NAME, name);
	}

	/**
	 * @return the data of the media, read from the blob of the repository when not yet loaded
	 */
	public byte[] getMediaData()
	{
		if (permanentData != null) return permanentData;
		if (loadedData == null)
		{
			int blobId = getIntProperty(StaticContentSpecLoader.PROPERTY_BLOBID, 0);
			IRootObject root = getRootObject();
			if (blobId > 0 && root instanceof AbstractRootObject && ((AbstractRootObject)root).getRepository() instanceof AbstractRepository)
			{
				try
				{
					loadedData = ((AbstractRepository)((AbstractRootObject)root).getRepository()).getMediaBlob(blobId);
				}
				catch (RepositoryException e)
				{
					Debug.error(e);
				}
			}
		}
		return loadedData;
	}

	/**
	 * Keep the loaded data with the media, so it no longer needs the repository.
	 */
	public void makeBlobPermanent()
	{
		if (loadedData != null) permanentData = loadedData;
	}

	/**
	 * Set the data of the media itself (as read from an import), it then needs no repository blob.
	 */
	public void setPermMediaData(byte[] data)
	{
		permanentData = data;
	}
}
