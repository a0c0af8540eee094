package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Solution;

class SolutionLoadTask implements Runnable {
    SolutionLoadTask(FormManager formManager, Solution solution) {
        this.formManager = formManager;
        this.solution = solution;        
    }

    public void run() { //begin public void run()
        this.formManager.onSolutionSet(this.solution);
    } //end public void run() 

    //Members
    final FormManager formManager;
    final Solution solution;
    
} //end class SolutionLoadTask
