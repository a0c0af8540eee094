package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.convert.IConverter;

/**
 * A password field: the typed text goes to the record as it is, but it is never written back into the page (its converter gives no
 * text).
 */
public class ConvertedComponent extends PasswordTextField
{
	private static final long serialVersionUID = 1L;

	public ConvertedComponent(String id, IModel model)
	{
		super(id, model);
		setRequired(false);
		setResetPassword(true);
	}

	@Override
	protected void convertInput()
	{
		setConvertedInput(getInput());
	}

	@Override
	public IConverter getConverter(Class< ? > type)
	{
		return new NullConverter(this);
	}
}
