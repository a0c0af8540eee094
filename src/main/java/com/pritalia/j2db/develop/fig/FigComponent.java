package com.pritalia.j2db.develop.fig;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.util.IDelegate;

/**
 * The fig of a form element (field, label, portal ...): the element is its delegate.
 */
public class FigComponent extends Fig implements IDelegate
{
	private final Object delegate;

	public FigComponent(Editor editor, Object delegate, int x, int y, int width, int height)
	{
		super(editor, x, y, width, height);
		this.delegate = delegate;
	}

	public Object getDelegate()
	{
		return delegate;
	}
}
