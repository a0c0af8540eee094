/*
 * Keeps a Swing plain-text document whose inserted and replacing text first passes through a chain
 * of validators. Each validator gets the previous one's output. The system beeps when a validator
 * changes the text in more than letter case, and a null result drops the edit. Validators live in
 * a map and in an array built from it, which the edit methods walk.
 */
package com.pritalia.j2db.util;

import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class ValidatingDocument extends PlainDocument 
{
	

	private final Map validatorMap = new HashMap();
	/**
	 * Stays null after the no-argument constructor, so edits are then stored unchecked.
	 */
	private IDocumentValidator[] validators;
	
	public ValidatingDocument() 
	{		
	
	}
	
	/**
	 * Creates a document with the given content storage and installs the given validators.
	 *
	 * @param c the container for the content
	 * @param documentValidators the validators applied to inserted and replaced text
	 */
	public ValidatingDocument(AbstractDocument.Content c,IDocumentValidator[] documentValidators) 
	{
		super(c);
		installValidators(documentValidators);
	}
	
	
	public ValidatingDocument(IDocumentValidator[] documentValidators) 
	{
		super();
		installValidators(documentValidators);
	}
	
	public ValidatingDocument(IDocumentValidator validator) 
	{
		this(new IDocumentValidator[] {validator} );				
	}

	private void installValidators(IDocumentValidator[] documentValidators) 
	{
		for (IDocumentValidator element : documentValidators)
		{
			// A fresh Object key keeps each constructor validator distinct, but getValidator can
			// never reach it and setValidator can't replace it.
			validatorMap.put(new Object(),element);
		}
		this.validators = documentValidators;
	}

	
	public void setValidator(String id,IDocumentValidator v)
	{
		validatorMap.put(id,v);
		// Reusing an id replaces that validator. The rebuilt array follows HashMap order, so the
		// run order is no longer the order given.
		validators = new IDocumentValidator[validatorMap.size()];
		int index=0;
		for (Iterator iter = validatorMap.values().iterator(); iter.hasNext();) 
		{
			validators[index++] = (IDocumentValidator) iter.next();
			
		}
		
	}
	
	public IDocumentValidator getValidator(String id)
	{
		return (IDocumentValidator) validatorMap.get(id);
	}
	
	
	@Override
	public void insertString(int offs, String str, AttributeSet a)
	throws BadLocationException
	{
		if (str != null)
		{
			for(int i = 0; validators != null && i < validators.length; i++)
			{
				String validStr = validators[i].validateInsertString(this, offs, str, a);
				// The case-insensitive compare means a case-only change passes without a beep. A
				// null result never equals, so it beeps and returns below.
				if (!str.equalsIgnoreCase(validStr))
				{
					try
					{
						Toolkit.getDefaultToolkit().beep();
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
					if (validStr == null) return;
				}
				str = validStr;
			}
		}
		super.insertString(offs, str, a);
	}

	
	@Override
	public void replace(int offs, int length, String str, AttributeSet a)
	throws BadLocationException
	{
		if (str != null)
		{
			for(int i = 0; validators != null && i < validators.length; i++)
			{
				String validStr = validators[i].validateReplace(this, offs, length, str, a);
				
				if (!str.equalsIgnoreCase(validStr))
				{
					try
					{
						Toolkit.getDefaultToolkit().beep();
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
					if (validStr == null)
					{
						return;
					}
				}
				str = validStr;
			}
		}
		// A null string skips validation and goes straight to the superclass.
		super.replace(offs, length, str, a);
	}
		
}
