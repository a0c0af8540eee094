/*
 * Runnable that, for application error codes 307 and 333 only, shows an error dialog over the
 * client's main frame and then exits the JVM with status 1; any other code does nothing.
 */
package com.pritalia.j2db;

import javax.swing.JOptionPane;

class FatalErrorTask implements Runnable {
  final J2DBClient client;
  final ApplicationException exception;
  /**
   * Keys looked up through Messages: entries 1 and 2 give the text and title for code 307, entries
   * 0 and 3 for code 333.
   */
  private static final String[] messageKeys = new String[] {
        ""                     ,
        ""    ,
        ""      ,
        ""
  };
  
  
  FatalErrorTask(J2DBClient client, ApplicationException exception)
  {
    this.client = client;
    this.exception = exception;
  }
  
  public void run()
  {
    if (exception.getErrorCode() == 307)
    {
      JOptionPane.showMessageDialog(client.mainFrame, Messages.getString(messageKeys[1]), Messages.getString(messageKeys[2]), JOptionPane.ERROR_MESSAGE);
      System.exit(1);
      if (FlattenedSolution.flowFlag == 0) return;
    }

    if (exception.getErrorCode() == 333)
    {
      JOptionPane.showMessageDialog(client.mainFrame, Messages.getString(messageKeys[0]), Messages.getString(messageKeys[3]), JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
  }
}
