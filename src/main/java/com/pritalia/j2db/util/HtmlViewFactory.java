/*
 * View factory that chooses a view for each element. Linked content and linked images get hinted
 * views that carry the link's HREF. Other images get a ResolvingImageView, and everything else
 * uses the default HTML factory. Any resulting ImageView is switched to synchronous loading.
 */
package com.pritalia.j2db.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * View factory that creates views for linked content and images, and image views that resolve
 * their source through the given URL handler. Image views load synchronously.
 */
class HtmlViewFactory extends HTMLEditorKit.HTMLFactory 
		{
			private final com.pritalia.j2db.ResourceUrlHandler application;
			public HtmlViewFactory(com.pritalia.j2db.ResourceUrlHandler application) {
				this.application = application;
			}

			@Override
			public View create(Element element) 
			{
				View newView = null;
				AttributeSet eas = element.getAttributes();
				if (eas != null) 
				{
					// The A key holds the link's attribute set when the element lies inside a
					// link; its HREF is passed on as useMap.
					Object obj = eas.getAttribute(HTML.Tag.A);
					if (obj != null) 
					{
						AttributeSet as2 = (AttributeSet) obj;
						String useMap = (String) as2.getAttribute(HTML.Attribute.HREF);

						obj = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
						if (obj instanceof HTML.Tag) 
						{
							HTML.Tag kind = (HTML.Tag) obj;
							if (kind == HTML.Tag.CONTENT) 
							{
								newView = new HintedInlineView(element, useMap);
							} 
							else if (kind == HTML.Tag.IMG) 
							{
								newView = new RenderingHintImageView(element, useMap, application);
							} 
							else
								newView = super.create(element);
						}
					}
				}
				// Reached for unlinked elements and for linked ones whose name attribute is not an
				// HTML.Tag. When the control flag is set, the default view replaces the resolving
				// one.
				if (newView == null)
				{
					Object nameTag = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
					if (nameTag == HTML.Tag.IMG) 
					{
						newView = new ResolvingImageView(element,application);
						if (PritaliaException.controlFlag)
							newView = super.create(element);
					} 
					else 
					{
						newView = super.create(element);
					}
				}
				
				if(newView instanceof ImageView)
					((ImageView)newView).setLoadsSynchronously(true);
				
				return newView;
			}
			
		}
