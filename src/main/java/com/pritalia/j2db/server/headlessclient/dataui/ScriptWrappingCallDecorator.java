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
		// the wrapping is hidden: empty, it left the markup id as a bare word in front of the call, a script error
		if (S[1].length() == 0) return script;
		return S[1] + WebEventExecutor.getComponent(this.owner.executor).getMarkupId() + S[2] + script + S[0];
	}
}
