package com.pritalia.j2db;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

/**
 * Moves the focus to the second component if the first one still owns it.
 **/
class FocusRestoreTask implements Runnable {
    FocusRestoreTask(SwingForm formComponent, Component componentTo, Component componentFrom) {
        this.formComponent = formComponent;
        this.componentTo = componentTo;
        this.componentFrom = componentFrom;                
    }

    public void run() { //begin public void run()
        Component keyFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();        
        if( keyFocusOwner == this.componentTo ) { //begin if( keyFocusOwner == this.componentTo )
            this.componentFrom.requestFocus();
        } //end if( keyFocusOwner == this.componentTo )
    } //end public void run()

	//Members
	final SwingForm formComponent;
    final Component componentFrom;
    final Component componentTo;

} //end class FocusRestoreTask
