package com.pritalia.j2db;

class IconUpdateTask implements Runnable {
	IconUpdateTask(J2DBClient client) {
		this.client = client;
	}

	public void run() {
		// set the status icon on all status labels again
		J2DBClient.getConnectionLabel( this.client ).setIcon( this.client.statusIcon );
		J2DBClient.getCommitLabel( this.client ).setIcon( this.client.statusIcon );
		J2DBClient.getRollbackLabel( this.client ).setIcon( this.client.statusIcon );
		J2DBClient.getExceptionLabel( this.client ).setIcon( this.client.statusIcon );
		J2DBClient.getTransactionLabel( this.client ).setIcon( this.client.statusIcon );		

		if( this.client.getSolution() == null )	{
			this.client.openSolutionDialog();
		} //end if( this.client.getSolution() == null )
	} //end public void run()

	//Members
	final J2DBClient client;
} //end class IconUpdateTask
