package com.pritalia.j2db.server.headlessclient.dataui;

import com.pritalia.j2db.dataprocessing.IValueList;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * A combo box of a web client form over a value list: the choices are the list's real values shown by their display values; a value
 * that is not in the list is offered too (OptionalValueListModel).
 */
public class WebComboField extends DropDownChoice
{
	private static final long serialVersionUID = 1L;

	private final OptionalValueListModel listModel;

	public WebComboField(String id, IValueList valueList)
	{
		super(id);
		listModel = new OptionalValueListModel(this, valueList, false);
		setChoices(new AbstractReadOnlyModel()
		{
			@Override
			public Object getObject()
			{
				List<Object> choices = new ArrayList<Object>();
				for (int i = 0; i < listModel.size(); i++)
				{
					choices.add(listModel.getRawElementAt(i));
				}
				return choices;
			}
		});
		setChoiceRenderer(new IChoiceRenderer()
		{
			public Object getDisplayValue(Object object)
			{
				int index = listModel.getRawIndexOf(object);
				return index == -1 ? object : listModel.getElementAt(index);
			}

			public String getIdValue(Object object, int index)
			{
				return String.valueOf(index);
			}
		});
	}

	@Override
	protected void onBeforeRender()
	{
		listModel.setSelectedItem(getDefaultModelObject());
		super.onBeforeRender();
	}
}
