/*
 * Runnable that, when run, tells the client reached through the given runner to close its
 * solution, passing true and null.
 */
package com.pritalia.automation.jsunit.smartclient;

class CloseSolutionTask
    implements Runnable
{

    CloseSolutionTask(SmartClientTestRunner runner)
    {
        this.runner = runner;
    }

    @Override
    public void run()
    {
        SmartClientTestRunner._access$000(runner).getClient().closeSolution(true, null);
    }

    final SmartClientTestRunner runner;
}
