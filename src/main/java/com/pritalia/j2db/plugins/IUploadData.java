package com.pritalia.j2db.plugins;

/**
 * A file a user uploaded: its name, content type and bytes.
 */
public interface IUploadData
{
	public String getName();

	public String getContentType();

	public byte[] getBytes();
}
