package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generates the html templates of the forms of the web client; keeps them per form until the cache is cleared.
 */
public class TemplateGenerator
{
	private static final Map<String, String> formCache = new ConcurrentHashMap<String, String>();

	private TemplateGenerator()
	{
	}

	/**
	 * Forgets all generated templates, e.g. when the look and feel or the components change.
	 */
	public static void clearFormCache()
	{
		formCache.clear();
	}

	/**
	 * The text of the style sheet of that name in the server's repository, empty when there is none.
	 */
	public static String getStyleCSS(String name) throws RepositoryException
	{
		IRootObject style = ApplicationServerRegistry.get().getLocalRepository().getActiveRootObject(name, IRepository.STYLES);
		String css = style instanceof Style ? ((Style)style).getCSSText() : null;
		return css == null ? "" : css; //$NON-NLS-1$
	}
}
