package com.pritalia.j2db.server.headlessclient.dataui;

import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.calldecorator.AjaxPostprocessingCallDecorator;

class ScriptWrappingCallDecorator extends AjaxPostprocessingCallDecorator
{
	final WebEventBehavior owner;

	ScriptWrappingCallDecorator(WebEventBehavior owner, IAjaxCallDecorator delegate)
	{
		super(delegate);
		this.owner = owner;
	}

	private static final long serialVersionUID = 1L;

	private static final String[] S = { "".intern(), "".intern(), "".intern() };

	@Override
	public CharSequence postDecorateScript(CharSequence script)
	{
		return S[1] + WebEventExecutor.getComponent(this.owner.executor).getMarkupId() + S[2] + script + S[0];
	}
}
