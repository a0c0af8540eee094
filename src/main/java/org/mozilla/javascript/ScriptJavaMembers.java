package org.mozilla.javascript;

import com.pritalia.j2db.FormController;
import org.mozilla.javascript.JavaMembers;
import org.mozilla.javascript.Scriptable;

/**
 * Subclass of JavaMembers that asks for the deletion of get / set methods
 *
  **/
public class ScriptJavaMembers extends JavaMembers {
    public ScriptJavaMembers(FormController controller, 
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
