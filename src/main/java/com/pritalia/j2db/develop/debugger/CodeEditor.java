package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.ScriptMethod;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The debugger's code editor: shows the source of a form's or the solution's method, and writes what is typed back
 * into the method.
 */
public class CodeEditor extends EditorBase implements DocumentListener
{
	private final DebuggerContext context;
	private final JTextArea text = new JTextArea(12, 40);
	private ScriptMethod method;

	public CodeEditor(DebuggerContext context)
	{
		super();
		this.context = context;
		setLayout(new BorderLayout());
		add(new JScrollPane(text), BorderLayout.CENTER);
		text.setEditable(false);
		text.getDocument().addDocumentListener(this);
	}

	/**
	 * Shows the method that the script key names (its name, after the last dot and before a parenthesis): the form's
	 * method when the form has one of that name, else the solution's.
	 * 
	 * @param focus true to give the editor the focus
	 */
	public void showScript(String scriptKey, Form form, boolean focus)
	{
		String name = scriptKey;
		if (name.indexOf('(') >= 0) name = name.substring(0, name.indexOf('('));
		name = name.substring(name.lastIndexOf('.') + 1).trim();
		ScriptMethod found = form != null ? findMethod(form, name) : null;
		if (found == null && context.getSolution() != null) found = findMethod(context.getSolution(), name);
		method = null;
		text.setText(found != null ? found.getDeclaration() : "");
		text.setCaretPosition(0);
		text.setEditable(found != null);
		method = found;
		if (focus) text.requestFocusInWindow();
	}

	private static ScriptMethod findMethod(AbstractBase parent, String name)
	{
		for (Iterator<IPersist> it = parent.getObjects(IRepository.METHODS); it.hasNext();)
		{
			ScriptMethod m = (ScriptMethod)it.next();
			if (name.equals(m.getName())) return m;
		}
		return null;
	}

	/**
	 * @return the method shown, or null
	 */
	public ScriptMethod getScriptMethod()
	{
		return method;
	}

	public String getText()
	{
		return text.getText();
	}

	/**
	 * Puts the text in place of the selection at the caret (written into the method shown; nothing when none is) and
	 * gives the editor the focus.
	 */
	public void insertText(String insert)
	{
		if (method == null || insert == null) return;
		text.replaceSelection(insert);
		text.requestFocusInWindow();
	}

	public void insertUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

	public void changedUpdate(DocumentEvent e)
	{
		if (method != null)
		{
			method.setDeclaration(text.getText());
			method.flagChanged();
		}
	}
}
