/*
 * Builds arrays of list nodes for script code: the flow keywords, an array's length and index, and
 * the members of the script engine's String, Date and Array prototypes and its Math object. Each
 * engine-backed builder enters a Rhino context, creates a fresh standard scope, reads the object's
 * ids and exits the context in a finally block, so the nodes are built without a running script.
 * Members come out sorted by name, and functions get "()" appended.
 */
package com.pritalia.j2db.develop.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Creates the list nodes of the script language's own objects (String, Date, Array, Math), read from the standard
 * objects of the script engine, its flow statements, and the length and index of an array.
 */
public class DebuggerNodeFactory
{
	// the statements of the language that change the flow of a script
	private static final String[] FLOWS = { "if", "else", "for", "while", "do", "switch", "case", "default", "break", "continue", "return", "try",
			"catch", "finally", "throw" };

	public static DebuggerNode[] createLengthAndArray(DebuggerViewProvider provider, String prefix)
	{
		// For the prefix "a", the nodes insert "a.length" and "a[]" and show "a.length" and "a[0]"
		// as their samples.
		return new DebuggerNode[] { new DebuggerNode("length", UserNodeType.ARRAY, prefix + ".length", prefix + ".length"),
				new DebuggerNode("[]", UserNodeType.ARRAY, prefix + "[]", prefix + "[0]") };
	}

	public static DebuggerNode[] createJSString(DebuggerViewProvider provider)
	{
		return createPrototypeNodes("String", UserNodeType.STRING, provider);
	}

	public static DebuggerNode[] createJSDate(DebuggerViewProvider provider)
	{
		return createPrototypeNodes("Date", UserNodeType.DATE, provider);
	}

	public static DebuggerNode[] createJSArray(DebuggerViewProvider provider)
	{
		return createPrototypeNodes("Array", UserNodeType.ARRAY, provider);
	}

	public static DebuggerNode[] createJSMathFunctions(DebuggerViewProvider provider)
	{
		Context cx = Context.enter();
		try
		{
			Scriptable scope = cx.initStandardObjects();
			return createNodes((ScriptableObject)ScriptableObject.getProperty(scope, "Math"), "Math.", UserNodeType.FUNCTIONS_ITEM);
		}
		finally
		{
			Context.exit();
		}
	}

	public static DebuggerNode[] createFlows(DebuggerViewProvider provider)
	{
		DebuggerNode[] nodes = new DebuggerNode[FLOWS.length];
		for (int i = 0; i < FLOWS.length; i++)
			nodes[i] = new DebuggerNode(FLOWS[i], UserNodeType.FLOW_ITEM, FLOWS[i], FLOWS[i]);
		return nodes;
	}

	// the members of the prototype of a constructor of the standard objects
	private static DebuggerNode[] createPrototypeNodes(String constructor, UserNodeType type, DebuggerViewProvider provider)
	{
		Context cx = Context.enter();
		try
		{
			Scriptable scope = cx.initStandardObjects();
			Scriptable prototype = ScriptableObject.getClassPrototype(scope, constructor);
			// Prototype members get the prefix ".", so a function member named x yields the key
			// ".x()" to follow an expression.
			return createNodes((ScriptableObject)prototype, ".", type);
		}
		finally
		{
			Context.exit();
		}
	}

	private static DebuggerNode[] createNodes(ScriptableObject object, String prefix, UserNodeType type)
	{
		Object[] ids = object.getAllIds();
		List<DebuggerNode> nodes = new ArrayList<DebuggerNode>();
		// Ids are sorted by their string form because they can mix names and numeric indexes, and
		// the loop then skips non-String ids and "constructor".
		Arrays.sort(ids, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
		for (Object id : ids)
		{
			if (!(id instanceof String) || "constructor".equals(id)) continue;
			String name = (String)id;
			Object value = ScriptableObject.getProperty(object, name);
			// Key and sample are the same text: a Math function named x gives "Math.x()", while a
			// non-function property gives just "Math.x".
			String key = prefix + name + (value instanceof org.mozilla.javascript.Function ? "()" : "");
			nodes.add(new DebuggerNode(name, type, key, key, null, (Icon)null));
		}
		return nodes.toArray(new DebuggerNode[nodes.size()]);
	}
}
