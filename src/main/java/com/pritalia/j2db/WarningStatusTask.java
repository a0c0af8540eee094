package com.pritalia.j2db;

/**
 *  Reports a warning in the status of the application
  **/
class WarningStatusTask implements Runnable {
    WarningStatusTask(FormManager formManager) {
        this.formManager = formManager;
    }

    public void run() { //begin public void run()
		this.formManager.application.reportWarningInStatus(this.formManager.application.getI18NMessage(WarningStatusTask.messageKey));
	} //end public void run() 
	
    final FormManager formManager;
    
	//Static Members
	private final static String messageKey;
    static {
        char[] chars = "".toCharArray();
		for(int i = 0; i < chars.length; i++) {
			chars[i] = (char)(i % 5 == 0 ? chars[i] ^ 41 : i % 5 == 1 ? chars[i] ^ 40 : i % 5 == 2 ? chars[i] ^ 96 : i % 5 == 3 ? chars[i] ^ 15 : chars[i] ^ 125);
		}
        messageKey = (new String(chars)).intern();
    } //end static
	
} //end class WarningStatusTask
