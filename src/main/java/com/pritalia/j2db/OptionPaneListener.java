package com.pritalia.j2db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Sets the source of the action as the value of the option pane.
 **/
class OptionPaneListener implements ActionListener
{

    OptionPaneListener(SwingForm formComponent, JOptionPane optionPane)
    {
        this.formComponent = formComponent;
        this.optionPane = optionPane;
    } //end constructor


    public void actionPerformed(ActionEvent e)
    { //begin public void actionPerformed(ActionEvent e)
        optionPane.setValue( e.getSource() );
    } //end public void actionPerformed(ActionEvent e)

	//Members	
	final SwingForm formComponent;
    final JOptionPane optionPane;	
}
