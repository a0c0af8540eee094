/*
 * Gives the preview layout's panel to the layout state, then finishes that state, in that order,
 * when run.
 */
package com.pritalia.j2db.printing;

class LayoutFinishTask implements Runnable
{
	LayoutFinishTask(PreviewLayout previewLayout, PrintLayoutState layoutState)
	{
		this.previewLayout = previewLayout;
		this.layoutState = layoutState;
	}

	public void run()
	{
		layoutState.setPanel(PreviewLayout.getPanel(previewLayout));
		layoutState.finish();
	}

	final PrintLayoutState layoutState;
	final PreviewLayout previewLayout;
}
