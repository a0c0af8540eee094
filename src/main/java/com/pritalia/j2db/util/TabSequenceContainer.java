package com.pritalia.j2db.util;

import java.util.List;

/**
 * An interface for the container (panel, subform ...) which is able to control the element focus transitions.
 */
public interface TabSequenceContainer<T>
{

	/**
	 * Save the new components that are related to this TabSequenceContainer.
	 */
	void setTabSeqComponents(List<T> components);

	/**
	 * Get the list of the components that are related to this TabSequenceContainer.
	 */
	List<T> getTabSeqComponents();

	/**
	 * @return The first focusable field of this container.
	 */
	T getFirstFocusableField();

	/**
	 * @return The last focusable field of this container.
	 */
	T getLastFocusableField();

	boolean isTraversalPolicyEnabled();

}
