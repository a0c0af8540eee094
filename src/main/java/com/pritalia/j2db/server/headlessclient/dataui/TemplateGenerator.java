package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.Field;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.GraphicalComponent;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Iterator;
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
	 * The markup of the form's panel (WebForm), generated once a form: a form tag holding a tag for each field (an input), button (a label
	 * with a method) and label of the form, in the order of its elements, each at its place and in its size; its wicket id is
	 * {@link #getWebID(IPersist)}.
	 */
	public static String getFormHTML(Form form)
	{
		String html = formCache.get(form.getUUID().toString());
		if (html != null) return html;
		StringBuilder sb = new StringBuilder("<wicket:panel><form wicket:id=\"form\" style=\"position:relative\">");
		for (Iterator<IPersist> it = form.getAllObjects(); it.hasNext();)
		{
			IPersist element = it.next();
			if (!(element instanceof Field || element instanceof GraphicalComponent)) continue;
			boolean button = element instanceof GraphicalComponent && ((GraphicalComponent)element).getOnActionMethodID() > 0;
			String tag = element instanceof Field ? "input" : button ? "button" : "span";
			Point location = ((BaseComponent)element).getLocation();
			Dimension size = ((BaseComponent)element).getSize();
			sb.append('<').append(tag).append(" wicket:id=\"").append(getWebID(element)).append("\" style=\"position:absolute");
			if (location != null) sb.append(";left:").append(location.x).append("px;top:").append(location.y).append("px");
			if (size != null) sb.append(";width:").append(size.width).append("px;height:").append(size.height).append("px");
			sb.append(element instanceof Field ? "\"/>" : (button ? "\" type=\"button\">" : "\">") + "</" + tag + ">");
		}
		html = sb.append("</form></wicket:panel>").toString();
		formCache.put(form.getUUID().toString(), html);
		return html;
	}

	/**
	 * The wicket id of the component of a form element.
	 */
	public static String getWebID(IPersist element)
	{
		return "e" + element.getID();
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
