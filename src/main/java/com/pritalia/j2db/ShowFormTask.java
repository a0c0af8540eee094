/*
 * Runnable that records a FormEntry for the print preview panel under the manager's main panel,
 * shows the preview as a card there, passes the target form's collected invoke-later runnables to
 * Utils.invokeLater with the application, and finally activates the preview.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.Utils;

import java.util.ArrayList;

class ShowFormTask implements Runnable {
  final BaseFormManager owner;
  final com.pritalia.j2db.printing.PrintPreview panel;
  final FormController source;
  final FormController target;
  private static final String cardName = "";

  ShowFormTask(BaseFormManager owner, com.pritalia.j2db.printing.PrintPreview panel, FormController source, FormController target)
  {
    this.owner = owner;
    this.panel = panel;
    this.source = source;
    this.target = target;
  }
  
  public void run()
  {
    owner.containerEntries.put(owner.mainPanel, new FormEntry(owner, panel, source));
    owner.mainPanel.add(panel, cardName);
    owner.mainPanel.show(cardName);
    
    ArrayList newLoggedOutCommands = new ArrayList();
    target.fillInvokeLaterRunnables(newLoggedOutCommands);
    Utils.invokeLater(owner.application, newLoggedOutCommands);
    panel.activate();
  }
}
