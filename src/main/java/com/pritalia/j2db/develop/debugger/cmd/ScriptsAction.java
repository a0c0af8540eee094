package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.Style;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the style classes (the selectors) of the selected style's sheet; the one picked goes into the method that the
 * code editor shows, as a script string.
 */
public class ScriptsAction extends AbstractDebuggerAction
{
	public ScriptsAction(DebuggerContext context, DebuggerTreeView view)
	{
		super(context, view, "Style classes");
	}

	public void actionPerformed(ActionEvent e)
	{
		DebuggerNode node = getSelectedNode(UserNodeType.STYLE_ITEM);
		CodeEditor codeEditor = getCodeEditor();
		if (node == null || !(node.getObject() instanceof Style) || codeEditor == null) return;
		Object picked = showList(getSelectors(((Style)node.getObject()).getCSSText()));
		if (picked != null) codeEditor.insertText("'" + picked + "'");
	}

	/**
	 * @return the selectors of the rules of the style sheet, comments left out
	 */
	static List<String> getSelectors(String css)
	{
		List<String> selectors = new ArrayList<String>();
		if (css == null) return selectors;
		String text = css.replaceAll("(?s)/\\*.*?\\*/", "");
		for (String rule : text.split("\\}"))
		{
			int open = rule.indexOf('{');
			if (open < 0) continue;
			for (String selector : rule.substring(0, open).split(","))
			{
				if (selector.trim().length() > 0 && !selectors.contains(selector.trim())) selectors.add(selector.trim());
			}
		}
		return selectors;
	}
}
