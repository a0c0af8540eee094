package com.pritalia.j2db;

class FocusRequestTask implements Runnable {
    FocusRequestTask(SwingForm formComponent, SelectionOverlay selectionOverlay) {
        this.formComponent = formComponent;
        this.selectionOverlay = selectionOverlay;
    }

    public void run() { //begin public void run()
        this.selectionOverlay.requestFocus();        
    } //end public void run()
	
	//Members
    final SwingForm formComponent;
    final SelectionOverlay selectionOverlay;
} //end class FocusRequestTask
