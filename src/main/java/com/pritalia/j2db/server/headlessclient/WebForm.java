package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataprocessing.IRecordInternal;
import com.pritalia.j2db.persistence.Field;
import com.pritalia.j2db.persistence.GraphicalComponent;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.server.headlessclient.dataui.DataRecordModel;
import com.pritalia.j2db.server.headlessclient.dataui.TemplateGenerator;
import com.pritalia.j2db.server.headlessclient.dataui.WebDataField;
import com.pritalia.j2db.server.headlessclient.dataui.WebEventBehavior;
import com.pritalia.j2db.server.headlessclient.dataui.WebEventExecutor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupCacheKeyProvider;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;

/**
 * A form of the web client: the panel of a form controller. Its markup is the form's template (TemplateGenerator): its labels with their
 * text, its buttons, which run their method through a web event executor, and its fields, inputs bound to the selected record of the
 * form's foundset through the form's record model; submitted, their values go to the record and it is saved. It keeps the anchoring of its
 * elements by markup id and, before it renders, finds the markup id of its record navigator.
 */
public class WebForm extends Panel implements IMarkupResourceStreamProvider, IMarkupCacheKeyProvider
{
	private static final long serialVersionUID = 1L;

	final FormState formState = new FormState();
	private final transient FormController controller;
	private final Map<String, Integer> anchors = new HashMap<String, Integer>();

	public WebForm(String id, FormController controller)
	{
		super(id);
		this.controller = controller;
		DataRecordModel recordModel = new DataRecordModel()
		{
			@Override
			protected IRecordInternal getRecord()
			{
				FoundSet foundSet = getController().getFoundSet();
				return foundSet == null ? null : foundSet.getSelectedRecord();
			}
		};
		Form<Object> form = new Form<Object>("form") //$NON-NLS-1$
		{
			@Override
			protected void onSubmit()
			{
				getController().stopEditing(false);
			}
		};
		add(form.setOutputMarkupId(true)); // a button's call submits it by its markup id
		for (Iterator<IPersist> it = controller.getForm().getAllObjects(); it.hasNext();)
		{
			IPersist element = it.next();
			Component c;
			if (element instanceof Field)
			{
				c = new WebDataField(TemplateGenerator.getWebID(element), ((Field)element).getDataProviderID());
				c.setDefaultModel(recordModel.wrapOnInheritance(c));
			}
			else if (element instanceof GraphicalComponent)
			{
				c = new Label(TemplateGenerator.getWebID(element), (String)((GraphicalComponent)element).getProperty(StaticContentSpecLoader.PROPERTY_TEXT.getPropertyName()));
				int method = ((GraphicalComponent)element).getOnActionMethodID();
				if (method > 0) c.setOutputMarkupId(true).add(new WebEventBehavior("onclick", new WebEventExecutor(c, String.valueOf(method)))); //$NON-NLS-1$
			}
			else continue;
			form.add(c);
		}
	}

	public FormController getController()
	{
		return controller;
	}

	public IResourceStream getMarkupResourceStream(MarkupContainer container, Class< ? > containerClass)
	{
		return new StringResourceStream(TemplateGenerator.getFormHTML(controller.getForm()));
	}

	/**
	 * The template generator keeps the markup of each form, so the markup cache keeps none.
	 */
	public String getCacheKey(MarkupContainer container, Class< ? > containerClass)
	{
		return null;
	}

	/**
	 * The anchoring (a mask of the sides the element keeps its distance to) of the element with the markup id, 0 when it has none.
	 */
	public int getAnchors(String markupId)
	{
		Integer a = anchors.get(markupId);
		return a == null ? 0 : a.intValue();
	}

	public void setAnchors(String markupId, int anchor)
	{
		anchors.put(markupId, Integer.valueOf(anchor));
	}

	@Override
	protected void onBeforeRender()
	{
		visitChildren(new RecordNavigatorIdVisitor(this));
		super.onBeforeRender();
	}

	/**
	 * What the form keeps between renderings: the markup id of its record navigator.
	 */
	static class FormState implements Serializable
	{
		private static final long serialVersionUID = 1L;

		String markupId;
	}
}
