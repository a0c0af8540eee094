package com.pritalia.j2db;

import com.pritalia.j2db.util.Pair;

import java.awt.Color;
import java.awt.Cursor;

class StatusPopTask implements Runnable {
    StatusPopTask(J2DBClient client) {
		this.client = client;
	}
    
    public void run() { //begin public void run()    	
        //Show the previous status message
        this.client.statusStack.pop();

        Pair toShow;        
        if( this.client.statusStack.size() == 0 ) {
            toShow = this.client.defaultStatus;
        }
        else
        { //begin else
            toShow = this.client.statusStack.peek();
        } //end else
        
        this.client.statusLabel.setForeground( (Color)toShow.getLeft() );
        this.client.statusLabel.setText( (String)toShow.getRight() );
        if( this.client.busyCount == 0 ) { //begin if( busyCount == 0 )
        	if ( this.client.mainPanel != null)
        	{
        		//Restore the mouse cursor
        		this.client.mainPanel.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        	}
            
            this.client.mainFrame.getGlassPane().setEnabled( false );
            this.client.mainFrame.getGlassPane().setVisible( false );// unblock input
            //stop the progress indicator
            J2DBClient.getProgressBar( this.client ).setIndeterminate( false );            
        } //end if( busyCount == 0 )

    	
    }

	final J2DBClient client;

} //end class StatusPopTask
