package com.pritalia.j2db;

import com.pritalia.j2db.util.Pair;

import java.awt.Color;
import java.awt.Cursor;

class StatusPushTask implements Runnable {
    StatusPushTask(J2DBClient client, String message) {
        this.client = client;
        this.message = message;
    }


    public void run()
    { //begin public void run()
        this.client.statusStack.push( new Pair<>( Color.BLACK, this.message ) );
        this.client.statusLabel.setForeground( Color.BLACK );
        this.client.statusLabel.setText( this.message );
        if( this.client.busyCount == 1 )
        { //begin if( busyCount == 1 )
            //now set the wait cursor and block input
            this.client.mainPanel.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            J2DBClient.getProgressBar( this.client ).setIndeterminate( true );
            this.client.mainFrame.getGlassPane().setVisible( true ); //Block input
            this.client.mainFrame.getGlassPane().setEnabled( true );
        } //end if( busyCount == 1 )
    } //end public void run()

	//Members
    final String message;
    final J2DBClient client;
	
} //end class StatusPushTask
