package com.pritalia.j2db;

import com.pritalia.j2db.dataui.AbstractScriptButton;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Presses and arms the button while enter is held down.
 **/
class EnterKeyButtonAdapter extends KeyAdapter {
    EnterKeyButtonAdapter(AbstractScriptButton buttonComponent, SwingForm formComponent) {
        this.buttonComponent = buttonComponent;
        this.formComponent = formComponent;        
    }

    @Override
    public void keyPressed(KeyEvent e) { //begin public void keyPressed(KeyEvent e)
        if( e.getKeyCode() == e.VK_ENTER && e.getModifiers() == 0 ) {//begin if( 
            this.buttonComponent.getModel().setPressed( true );
            this.buttonComponent.getModel().setArmed( true );
        } //end if( )
    } //end public void keyPressed(KeyEvent e)

    @Override
    public void keyReleased(KeyEvent e) { //begin public void keyReleased(KeyEvent e)
        if( e.getKeyCode() == e.VK_ENTER && e.getModifiers() == 0 ) { //begin if (
			this.buttonComponent.getModel().setPressed(false);
            this.buttonComponent.getModel().setArmed( false );
        } //end if()
    } //end public void keyReleased(KeyEvent e)

	//Members
	final AbstractScriptButton buttonComponent;
    final SwingForm formComponent;
    
} //end class EnterKeyButtonAdapter
