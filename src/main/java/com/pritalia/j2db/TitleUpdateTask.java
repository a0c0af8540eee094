package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;

/**
 * Sets the title of the form window and focuses it while it still shows the given controller
  **/
class TitleUpdateTask implements Runnable {
    TitleUpdateTask(FormManager formManager, FormWindow formWindow, 
            FormController formController, String title, Form form) {
        this.formManager = formManager;
        this.formWindow = formWindow;
        this.formController = formController;
        this.title = title;
        this.form = form;
    }

    public void run() { //begin public void run()
        FormController controller = this.formWindow.getController();
        if( controller != null && controller == this.formController )
        { //begin if( controller != null && controller == formController )
            String t = this.title;
            if( t == null ) {
                t = this.form.getTitleText();
            }
            if( t == null || t.equals( "" ) )
            { //begin if( t == null || t.equals( "" ) )
                t = controller.getName();
            } //end if( t == null || t.equals( "" ) )
            this.formWindow.setTitle( t );
            this.formWindow.requestFocus();
        } //end if( controller != null && controller == formController )
    } //end public void run()

	//Members
	final FormWindow formWindow;
    final FormController formController;
    final String title;
    final Form form;
    final FormManager formManager;

} //end class TitleUpdateTask
