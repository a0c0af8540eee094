/*
 * Runnable that shows a named form while the GUI is blocked with a localized message, and does
 * nothing when no solution is loaded. It calls SwingHelper.dispatchEvents before switching forms
 * and calls showForm only for mode values 1 to 3. releaseGUI sits in finally, so the block is
 * lifted even when showing the form throws.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.SwingHelper;

class FormShowTask implements Runnable
	{
		final String formName;
		final SwingFormManager manager;

		FormShowTask(SwingFormManager manager, String formName)
		{
			this.manager = manager;
			this.formName = formName;
		}

		public void run()
		{
			if (manager.application.getSolution() != null )
			{
				try
				{
					manager.application.blockGUI(Messages.getString(messageKey));
					SwingHelper.dispatchEvents(100);

					// Cases 1 and 2 fall through to the call under case 3, and any other mode
					// skips the switch without notice.
					switch (manager.application.getModeManager().getMode())
					{
						case 1:
						case 2:
						case 3:
							((FormManager) manager.application.getFormManager()).showForm(formName);
					}
				}
				finally
				{
					manager.application.releaseGUI();
				}
			}
		}

		// strings are stored xor-encoded and decoded once at class load
		private static String decode(String encoded)
		{
			// Each char is xored with a key chosen by its index modulo 5, so the key sequence
			// repeats every five characters; xor undoes itself, so the same routine both encodes
			// and decodes.
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5)
				{
					case 0:
						key = 59;
						break;
					case 1:
						key = 112;
						break;
					case 2:
						key = 74;
						break;
					case 3:
						key = 28;
						break;
					default:
						key = 16;
						break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}

		/**
		 * Looked up through Messages.getString in run to build the blocking message.
		 */
		private static final String messageKey = decode("");
	}
