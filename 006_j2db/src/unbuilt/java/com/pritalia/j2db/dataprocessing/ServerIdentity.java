/*
 * Gives each server instance an identity: a random UUID that is unique among ids in a shared
 * static set, plus the machine's host name, host address and per-interface name/address pairs.
 * cleanupServer removes an id from that set, after which the same id could be issued again.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.terracotta.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.terracotta.annotations.TerracottaRoot;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;

@TerracottaInstrumentedClass
public class ServerIdentity {
    private String serverId;
    private String hostAddress;
    private String hostName;
    private int status;
    private String[][] addresses;
    private final Object addressLock = new Object();

    @TerracottaRoot
    private static HashSet<String> existingServerIds = new HashSet<String>();

    static private final String[] decodedStrings;
    static {
        // Builds two strings by XOR-ing each char with a five-value key picked by position; they
        // filter interface addresses in the constructor.
        String[] s = new String[2];
        final char[] chars = "".toCharArray();
        for (int i = 0, k; i < (k = chars.length); i++) {
            chars[i] ^= i % 5 == 0 ? 'M' : i % 5 == 1 ? '\07' : i % 5 == 2 ? 'V' : i % 5 == 3 ? 'M' : 'r';
        }
        s[0] = new String(chars).intern();
        final char[] chars2 = "".toCharArray();
        for (int i = 0, k; i < (k = chars2.length); i++) {
            chars2[i] ^= i % 5 == 0 ? 'M' : i % 5 == 1 ? '\07' : i % 5 == 2 ? 'V' : i % 5 == 3 ? 'M' : 'r';
        }
        s[1] = new String(chars2).intern();
        decodedStrings = s;
    }

    @TerracottaAutolockWrite
    public ServerIdentity() {
        synchronized (existingServerIds) {
            do {
                // Draws again until the UUID is absent from the set, then registers it in the same
                // synchronized block, so two constructors cannot claim one id.
                serverId = UUID.randomUUID().toString();
            }
            while (existingServerIds.contains(serverId));
            existingServerIds.add(serverId);
        }
        try {
            ArrayList<String[]> addressList = new ArrayList<String[]>();
            // Walks every address of every interface and keeps [hostName, hostAddress] pairs,
            // leaving out any whose name or address equals one of the two built strings.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = interfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!decodedStrings[1].equals(address.getHostName()) && !decodedStrings[0].equals(address.getHostAddress())) addressList.add(new String[] { address.getHostName(), address.getHostAddress() });
                }
            }
            synchronized (addressLock) {
                // Published under addressLock, the same lock getAddresses reads under.
                addresses = addressList.toArray(new String[addressList.size()][2]);  //synchronize on write 
            }

            // Taken after the interface scan, so a failure in the scan skips it.
            InetAddress localhost = InetAddress.getLocalHost();
            hostName = localhost.getHostName();
            hostAddress = localhost.getHostAddress();
        }
        catch (UnknownHostException e) {
            Debug.log(e);
        }
        catch (SocketException e) {
            Debug.log(e);
        }
    }

    @TerracottaAutolockRead
    public String[][] getAddresses() {
        synchronized (addressLock) {
            for (String[] address : addresses) {
                if (address[0] != address[1]) ;
            }
            return addresses;
        }
    }

    public String getServerId() {
        return serverId;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @TerracottaAutolockWrite
    public static void cleanupServer(String serverName) {
        synchronized (existingServerIds) {
            existingServerIds.remove(serverName);
        }
    }

    @Override
    public String toString() {
        // Joins host name and host address with the given literals.
        return hostName + "" + hostAddress + "";
    }
}
