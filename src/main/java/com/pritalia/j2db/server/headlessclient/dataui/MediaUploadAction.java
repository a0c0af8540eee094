package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.server.headlessclient.MediaUploadPage;

import org.apache.wicket.markup.html.link.Link;

/**
 * The link of a media field that opens the upload page; the uploaded file becomes the field's value.
 */
public class MediaUploadAction extends Link
{
	private static final long serialVersionUID = 1L;

	final WebMediaField mediaField;

	public MediaUploadAction(String id, WebMediaField mediaField)
	{
		super(id);
		this.mediaField = mediaField;
	}

	@Override
	public void onClick()
	{
		setResponsePage(new MediaUploadPage(new MediaUploadHandler(this), false));
	}
}
