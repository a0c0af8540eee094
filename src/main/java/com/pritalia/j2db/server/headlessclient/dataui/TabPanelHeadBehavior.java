/*
 * An Ajax behavior on a web tab panel; respond does nothing, and its work is in renderHead. It
 * adds head script built around the panel's markup id. On a non-Ajax render with a setting
 * enabled, the script is left out when the panel's anchors in its enclosing WebForm are other than
 * 0 or 9. Konqueror and Safari get the script on load, and other browsers on DOM ready.
 */
package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.server.headlessclient.MainPage;
import com.pritalia.j2db.server.headlessclient.WebForm;
import com.pritalia.j2db.util.Utils;

import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.protocol.http.ClientProperties;
import org.apache.wicket.protocol.http.request.WebClientInfo;

class TabPanelHeadBehavior extends AbstractDefaultAjaxBehavior
{
	final WebTabPanel tabPanel;
	/**
	 * Index 0 is a settings key; indexes 1 and 2 are placed before and after the markup id in the
	 * script.
	 */
	private static final String[] STRINGS = { unscramble(""), unscramble(""), unscramble("") };

	TabPanelHeadBehavior(WebTabPanel tabPanel)
	{
		super();
		this.tabPanel = tabPanel;
	}

	@Override
	protected void respond(AjaxRequestTarget target)
	{
	}

	@Override
	public void renderHead(IHeaderResponse ihr)
	{
		// The superclass adds its own Ajax header contributions first.
		super.renderHead(ihr);

		boolean invisibleForm = false;
		// The anchor check runs only outside Ajax requests and when the setting, which defaults to
		// "true", parses as true.
		if (!(tabPanel.getRequestCycle().getRequestTarget() instanceof AjaxRequestTarget) &&
			Utils.getAsBoolean(((MainPage)tabPanel.getPage()).getController().getApplication().getSettings().getProperty(STRINGS[0],
				Boolean.TRUE.toString())))
		{
			Component parent = tabPanel.getParent();
			// Climbs to the nearest WebForm ancestor; if there is none, parent ends null and the
			// check is skipped.
			while (parent != null && !(parent instanceof WebForm))
			{
				parent = parent.getParent();
				if (WebEventExecutor.controlFlag)
				{
					break;
				}
			}
			if (parent != null)
			{
				int anchors = ((WebForm)parent).getAnchors(tabPanel.getMarkupId());
				// Anchors of 0 or 9 keep the script; any other value leaves it out.
				if (anchors != 0 && anchors != 9)
				{
					invisibleForm = true;
				}
			}
		}
		if (!invisibleForm)
		{
			// For a markup id "tabs12", the code is STRINGS[1] + "tabs12" + STRINGS[2].
			String code = STRINGS[1] + tabPanel.getMarkupId() + STRINGS[2];
			ClientProperties cp = ((WebClientInfo)Session.get().getClientInfo()).getProperties();
			if (cp.isBrowserKonqueror() || cp.isBrowserSafari())
			{
				// Konqueror and Safari get the script on load
				ihr.renderOnLoadJavascript(code);
				// Returning here keeps these browsers from also getting the DOM-ready copy below.
				if (!WebEventExecutor.controlFlag)
				{
					return;
				}
			}
			ihr.renderOnDomReadyJavascript(code);
		}
	}

	// restores a scrambled string constant
	private static String unscramble(String text)
	{
		// Same index-modulo-5 XOR scheme, with this class's key table.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 43;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 113;
					break;
				default:
					key = 49;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
