/*
 * Wicket upload form for a media upload page. On submit it wraps the page's uploaded files as
 * FileUploadData and passes them to the callback in one uploadComplete call. On later header
 * renders it adds an on-load script. The single-file field is checked first; with
 * MainPage.stopEarly unset, a non-null single-file field ends the submit and the multi-file field
 * is not read.
 */
package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.plugins.IMediaUploadCallback;
import com.pritalia.j2db.plugins.IUploadData;

import java.util.Collection;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.internal.HtmlHeaderContainer;

/* package */class MediaUploadForm extends Form
{
	private static final long serialVersionUID = 1L;

	final MediaUploadPage page;
	private boolean submitted = false;
	final IMediaUploadCallback callback;

	MediaUploadForm(MediaUploadPage parent, String wicketid, IMediaUploadCallback cb)
	{
		super(wicketid);
		page = parent;
		this.callback = cb;
	}

	@Override
	protected void onSubmit()
	{
		boolean mask = MainPage.stopEarly;
		// Set before any file is handled, so renderHead adds the script after this submit even
		// when no file arrived.
		submitted = true;
		if (page.fileUpload != null)
		{
			FileUpload fu = page.fileUpload.getFileUpload();
			if (fu != null)
			{
				FileUploadData uploadData = new FileUploadData(fu, null);
				callback.uploadComplete(new IUploadData[] { uploadData });
			}
			if (!mask) return;
		}

		if (page.multiFileUpload != null)
		{
			Collection<FileUpload> files = (Collection<FileUpload>)page.multiFileUpload.getModelObject();
			if (files != null && files.size() > 0)
			{
				// The array has one slot per file, filled in iteration order; for example, three
				// files fill slots 0 to 2.
				IUploadData[] uploaddataArray = new IUploadData[files.size()];
				int i = 0;
				for (FileUpload fu : files)
				{
					uploaddataArray[i++] = new FileUploadData(fu, null);
					if (mask) break;
				}
				callback.uploadComplete(uploaddataArray);
			}
		}
	}

	@Override
	public void renderHead(HtmlHeaderContainer container)
	{
		super.renderHead(container);
		if (submitted)
		{
			// Runs only once a submit has happened; until then the header is left as the
			// superclass renders it.
			container.getHeaderResponse().renderOnLoadJavascript(onLoadScript);
		}
	}

	private final static String onLoadScript = decode("");

	// XOR-decodes an obfuscated string constant
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 111;
					break;
				case 1 :
					key = 57;
					break;
				case 2 :
					key = 29;
					break;
				case 3 :
					key = 76;
					break;
				default :
					key = 65;
					break;
			}
			// Each char is XORed with one of five keys picked by its index mod 5; for example,
			// index 7 uses the case 2 key.
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
