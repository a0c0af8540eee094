package com.pritalia.j2db.util;

/**
 * Components can implement this interface to provide anchor children focus support.
 */
public interface FocusChildrenProvider<T>
{
	/**
	 * Returns the an array of components(elements) that are focusable children on the tab-chain. If null is given only
	 * the current component is in the tab chain.
	 */
	public T[] getFocusChildren();
}
