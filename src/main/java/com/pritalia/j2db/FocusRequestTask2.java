package com.pritalia.j2db;

class FocusRequestTask2 implements Runnable {
  final BaseFormManager owner;
  final FormDialog window;
  final FormController form;
  
  FocusRequestTask2(BaseFormManager owner, FormDialog window, FormController form)
  {
    this.owner = owner;
    this.window = window;
    this.form = form;
  }
  
  public void run()
  {
    window.getRootPane().requestFocus();
    if (LookAndFeelUtil.isUsingAppleLAF())
    {
      // the Apple look and feel needs an extra repaint of the form
      owner.application.invokeLater(new RepaintTask(this));
    }
  }
}
