package com.pritalia.j2db.develop.debugger.cmd;

/**
 * An action of the debugger's view that keeps its own enabled state: the view's selection leaves it as it is (the
 * refresh action, which the view enables itself, and the actions that only the design mode enables).
 */
public interface PersistentAction
{
}
