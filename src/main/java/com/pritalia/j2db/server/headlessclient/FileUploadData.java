package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.plugins.IUploadData;

import java.io.File;

import org.apache.wicket.markup.html.form.upload.FileUpload;

/**
 * A file posted to a web client's upload form.
 */
public class FileUploadData implements IUploadData
{
	private final FileUpload upload;
	private final File file;

	/**
	 * @param file where the upload was written to, null when it is only held by the request
	 */
	public FileUploadData(FileUpload upload, File file)
	{
		this.upload = upload;
		this.file = file;
	}

	public String getName()
	{
		return file != null ? file.getName() : upload.getClientFileName();
	}

	public String getContentType()
	{
		return upload.getContentType();
	}

	public byte[] getBytes()
	{
		return upload.getBytes();
	}
}
