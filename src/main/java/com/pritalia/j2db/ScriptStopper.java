package com.pritalia.j2db;

import com.pritalia.j2db.util.Debug;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * The script contexts of the client (J2DBClient.stopCurrentScript): each counts its instructions, so that the scripts
 * running when a stop is asked end at their next count.
 */
final class ScriptStopper extends ContextFactory
{
	private static final int INSTRUCTION_THRESHOLD = 10000;

	private final Set<Context> running = ConcurrentHashMap.newKeySet();
	private final Set<Context> stopping = ConcurrentHashMap.newKeySet();

	/**
	 * Makes this the factory of the contexts scripts enter, unless another one was set before.
	 */
	static synchronized void install()
	{
		if (!ContextFactory.hasExplicitGlobal()) ContextFactory.initGlobal(new ScriptStopper());
	}

	static void stopRunning()
	{
		ContextFactory global = ContextFactory.getGlobal();
		if (global instanceof ScriptStopper)
		{
			ScriptStopper stopper = (ScriptStopper)global;
			stopper.stopping.addAll(stopper.running);
		}
		else
		{
			Debug.log("scripts run in contexts of another factory, they cannot be stopped");
		}
	}

	@Override
	protected Context makeContext()
	{
		Context cx = super.makeContext();
		cx.setInstructionObserverThreshold(INSTRUCTION_THRESHOLD);
		return cx;
	}

	@Override
	protected void onContextCreated(Context cx)
	{
		super.onContextCreated(cx);
		running.add(cx);
	}

	@Override
	protected void onContextReleased(Context cx)
	{
		running.remove(cx);
		stopping.remove(cx);
		super.onContextReleased(cx);
	}

	@Override
	protected void observeInstructionCount(Context cx, int instructionCount)
	{
		if (stopping.remove(cx)) throw new Error("script stopped");
	}
}
