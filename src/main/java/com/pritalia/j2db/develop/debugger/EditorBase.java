package com.pritalia.j2db.develop.debugger;

import javax.swing.JPanel;

/**
 * An editor of the developer that can be the active one (the debugger's code editor).
 */
public abstract class EditorBase extends JPanel
{
}
