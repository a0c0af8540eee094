package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.plugins.IMediaUploadCallback;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.form.upload.MultiFileUploadField;
import org.apache.wicket.model.Model;

/**
 * The page a web client opens to upload media: a form with one file field, or with a field for several files, that hands the posted files
 * to the callback.
 */
public class MediaUploadPage extends WebPage
{
	FileUploadField fileUpload;
	MultiFileUploadField multiFileUpload;

	public MediaUploadPage(IMediaUploadCallback callback, boolean multiSelect)
	{
		MediaUploadForm form = new MediaUploadForm(this, "form", callback); //$NON-NLS-1$
		form.setMultiPart(true);
		if (multiSelect)
		{
			multiFileUpload = new MultiFileUploadField("upload", new Model(new java.util.ArrayList<Object>())); //$NON-NLS-1$
			form.add(multiFileUpload);
		}
		else
		{
			fileUpload = new FileUploadField("upload"); //$NON-NLS-1$
			form.add(fileUpload);
		}
		add(form);
	}
}
