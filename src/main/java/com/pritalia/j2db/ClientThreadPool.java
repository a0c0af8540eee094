package com.pritalia.j2db;

import com.pritalia.j2db.util.ITaskExecuter;
import com.pritalia.j2db.util.SchedulingThreadPool;

/**
 * The threadpool used by the client. 
  **/
public class ClientThreadPool extends SchedulingThreadPool implements ITaskExecuter
{
    ClientThreadPool(J2DBClient client, int corePoolSize, int maximumPoolSize, int maxincompletejobs)
    {
        super(corePoolSize, maximumPoolSize, maxincompletejobs); 
        this.client = client;
    }

    /**
     * Set the application as the serviceProvider of the thread
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
        super.beforeExecute(t, r);
        J2DBGlobals.setServiceProvider(this.client);
    }

    /**
     * Clear the serviceProvider of the thread
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);
        J2DBGlobals.setServiceProvider(null);
    }

   
    final J2DBClient client;

    public void addTask(Runnable task)
    {
        execute(task);
    }
}
