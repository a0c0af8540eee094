package com.pritalia.j2db.util;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.ImageView;

/**
 * ImageView that resolves image sources starting with a given prefix through the given URL stream handler.
 *
 */
public class ResolvingImageView extends ImageView {
	
	private final com.pritalia.j2db.ResourceUrlHandler application;
	private final static String handlerPrefix = "".intern();  //$NON-NLS-1$
		
	public ResolvingImageView(Element elem, com.pritalia.j2db.ResourceUrlHandler application) {
		super(elem);
		this.application = application;
	}

	/*
	 * Return the URL of the image specified 
	 * or null if there is no source or the url is malformed.
	 * 
	 * @return the url
	 */
	@Override
	public URL getImageURL() {		
		String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
		if (src == null) {
			return null;
		}

		if (src.startsWith(handlerPrefix)) {
			URL rval = null;
		    HTMLDocument htmlDoc = (HTMLDocument) getDocument();
		    URL baseURL = htmlDoc.getBase();
			try {
				rval =  new URL(baseURL,src,application);
			} catch (MalformedURLException e) {
				return null;
			}
			return rval;
		}
		else return super.getImageURL();
	}
}
