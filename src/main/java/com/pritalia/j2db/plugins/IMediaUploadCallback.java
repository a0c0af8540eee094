package com.pritalia.j2db.plugins;

/**
 * Called with the files of an upload once it is complete.
 */
public interface IMediaUploadCallback
{
	public void uploadComplete(IUploadData[] files);
}
