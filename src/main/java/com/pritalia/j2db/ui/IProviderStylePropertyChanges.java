package com.pritalia.j2db.ui;

/**
 * A web component that tracks its changes for rendering.
 */
public interface IProviderStylePropertyChanges
{
	public IStylePropertyChanges getStylePropertyChanges();
}
