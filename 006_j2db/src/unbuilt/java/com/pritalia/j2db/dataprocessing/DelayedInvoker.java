/*
 * Holds a ServiceHost and an index so that run can later pass both to ServiceHost._access$000.
 */
package com.pritalia.j2db.dataprocessing;

class DelayedInvoker implements Runnable {
    final int index;
    final ServiceHost owner;

    DelayedInvoker(ServiceHost bh, int index) {
        owner = bh;
        this.index = index;
    }

    public void run() {
        ServiceHost._access$000(owner, index);
    }
}
