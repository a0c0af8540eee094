/*
 * Stores an uploaded file in the owning action's media field: the bytes become the model object
 * and the field is flagged changed; with a record model, the file name and content type are also
 * saved.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.plugins.IMediaUploadCallback;
import com.pritalia.j2db.plugins.IUploadData;

import org.apache.wicket.model.IModel;

class MediaUploadHandler implements IMediaUploadCallback
{
	final MediaUploadAction owner;

	MediaUploadHandler(MediaUploadAction owner)
	{
		this.owner = owner;
	}

	private static final String[] S = { "".intern(), "".intern() };

	public void uploadComplete(IUploadData[] files)
	{
		// An empty array leaves the field untouched; only the first file is used.
		if (files.length > 0)
		{
			this.owner.mediaField.setDefaultModelObject(files[0].getBytes());
			this.owner.mediaField.getStylePropertyChanges().setValueChanged();
			IModel model = this.owner.mediaField.getInnermostModel();
			if (model instanceof DataRecordModel)
			{
				DataRecordModel dataRecordModel = (DataRecordModel)model;
				dataRecordModel.setComponentValue(this.owner.mediaField, this.owner.mediaField.getDataProviderID() + S[0], files[0].getName());
				dataRecordModel.setComponentValue(this.owner.mediaField, this.owner.mediaField.getDataProviderID() + S[1], files[0].getContentType());
			}
		}
	}
}
