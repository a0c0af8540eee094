package com.pritalia.j2db.preference;

import javax.swing.JPanel;

public class PreferencePanel extends JPanel
{
}
