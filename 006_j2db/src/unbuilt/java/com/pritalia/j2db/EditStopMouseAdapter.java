package com.pritalia.j2db;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Stops editing of the edit record list when the mouse is released on an enabled component.
 **/
class EditStopMouseAdapter extends MouseAdapter {
    EditStopMouseAdapter(EditableComponent editableComponent, IApplication application) {
        this.editableComponent = editableComponent;
        this.application = application;
    }

    @Override
    public void mouseReleased(MouseEvent e) { //begin public void mouseReleased(MouseEvent e)
        if( this.editableComponent.isEnabled() ) {//begin if( enabled )
            this.application.getFoundSetManager().getEditRecordList().stopEditing( false );
        } //end if( enabled )
    } //end public void mouseReleased(MouseEvent e)

	//Members	
	final IApplication application;
	final EditableComponent editableComponent;

} //end class EditStopMouseAdapter
