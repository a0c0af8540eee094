package com.pritalia.j2db;

/**
 * Interface for running code on the event dispatch thread.
 */
public interface EventDispatcher
{
	/**
	 * Causes <i>runnable</i> to have its <code>run</code> method called later
	 * on the dispatch thread.
	 *
	 * @param runnable the <code>Runnable</code> whose <code>run</code>
	 *                 method should be executed
	 */
	public void invokeLater(Runnable runnable);

	/**
	 * Returns true if this thread is the dispatch thread.
	 */
	public boolean isEventDispatchThread();

	/**
	 * Causes <i>runnable</i> to have its <code>run</code> method called
	 * on the dispatch thread and waits for it.
	 *
	 * @param runnable the <code>Runnable</code> whose <code>run</code>
	 *                 method should be executed
	 */
	public void invokeAndWait(Runnable runnable);
}
