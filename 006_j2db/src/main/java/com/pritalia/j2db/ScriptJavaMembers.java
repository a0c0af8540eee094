package com.pritalia.j2db;

import org.mozilla.javascript.JavaMembers;
import org.mozilla.javascript.Scriptable;

/**
 * Subclass of JavaMembers that asks for the deletion of get / set methods
 *
  **/
class ScriptJavaMembers extends JavaMembers {
    ScriptJavaMembers(FormController controller, 
                    Scriptable scope, Class cl) {
        super(scope, cl);
        this.controller = controller;
    }


    protected boolean shouldDeleteGetAndSetMethods() { 
        return true;
    }

	//Members
	final FormController controller;
} //end class ScriptJavaMembers
