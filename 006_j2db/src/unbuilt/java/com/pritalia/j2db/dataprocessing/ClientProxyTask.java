/*
 * Wraps one client disconnect as a Runnable, so that running it later calls the manager's
 * disconnectClient with the stored proxy and name.
 */
package com.pritalia.j2db.dataprocessing;

class ClientProxyTask implements Runnable {
    final ClientProxy proxy;
    final String name;
    final ClientManager handler;

    ClientProxyTask(ClientManager bh, ClientProxy proxy, String name) {
        handler = bh;
        this.proxy = proxy;
        this.name = name;
    }

    public void run() {
        handler.disconnectClient(proxy, name);
    }
}
