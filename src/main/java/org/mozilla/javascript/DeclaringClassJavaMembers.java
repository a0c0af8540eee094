package org.mozilla.javascript;

/**
 * The script members of an object's class that a type declares (a form element's members of one of its script
 * interfaces): the methods of the class with the name and parameters of one of the type's.
 */
public class DeclaringClassJavaMembers extends InstanceJavaMembers
{
	public DeclaringClassJavaMembers(Scriptable scope, Class< ? > cl, Class< ? > declaringClass)
	{
		super(scope, cl, true, declaringClass);
	}
}
