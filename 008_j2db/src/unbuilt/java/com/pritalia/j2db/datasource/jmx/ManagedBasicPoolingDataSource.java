package com.pritalia.j2db.datasource.jmx;

import com.pritalia.j2db.datasource.PooledDataSource;
import com.pritalia.j2db.server.schema.XmlHandlerBase;
import com.pritalia.j2db.server.util.GaugeNotifier;
import com.pritalia.j2db.util.Debug;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * <code>PooledDataSource</code> subclass that registers the pool with
 * the platform JMX server, and regulary reports connection usage thresholds.
 */
public class ManagedBasicPoolingDataSource extends PooledDataSource implements ManagedBasicPoolingDataSourceMBean
{
    public final static String JMX_DOMAIN_NAME;

    /** The name of the pool this <code>PooledDataSource</code> is based on. */
    private final String poolName;
    /** Initialization flag (prevent multiple JMX registration). */
    private volatile boolean initialized = false;
    /** The gauge notifier used to signal pool connection thresholds. */
    private volatile GaugeNotifier gaugeNotifier;

	/** Flag flipped on connection requests while the shared counter is non-zero. */
	public static boolean alternating;

    private static final String[] strings;

    /**
     * Create a new <code>PooledDataSource</code> for the given database pool
     * name.
     * 
     * @param poolName
     *            the name of the pool
     */
    public ManagedBasicPoolingDataSource(String poolName)
    {
        super();
        this.poolName = poolName;
    }

    /**
     * Initializing method. Called on every connection request; registers the
     * MBeans (if not already registered) with the platform JMX server.
     */
    public synchronized void initialize()
    {
        if (!initialized)
        {
            initialized = true;
            try
            {
                MBeanServer jmxServer = ManagementFactory.getPlatformMBeanServer();
                ObjectName jmxName = new ObjectName(strings[1]
                        + poolName);
                jmxServer.registerMBean(this, jmxName);

                gaugeNotifier = new GaugeNotifier();
                gaugeNotifier.setThresholds((int)Math.floor(getMaxActive() * 0.9F), (int)Math.floor(getMaxActive() * 0.6F));
                gaugeNotifier.setNotifyHigh(true);
                gaugeNotifier.setNotifyLow(true);

                ObjectName jmxNotifierName = new ObjectName(strings[0]
                        + poolName);
                jmxServer.registerMBean(gaugeNotifier, jmxNotifierName);
            }
            catch (Exception e)
            {
                Debug.error(strings[3], e);
            }
        }
    }

    /**
     * Get a connection from the pool, calls <code>initialize()</code>, and
     * passes the call to the super implementation of getConnection(). Also
     * updates the gauge notifier.
     * 
     * @return connection
     * @exception SQLException
     *                if a database access error occurs
     * @see com.pritalia.j2db.datasource.PooledDataSource#getConnection()
     */
    public Connection getConnection() throws SQLException
    {
		boolean b = alternating;
        initialize();
        Connection connection = super.getConnection();
        if (gaugeNotifier != null) gaugeNotifier.setValue(getNumActive());
		if (XmlHandlerBase.count != 0) alternating = !b;
		return connection;
    }

    /**
     * Get a connection from the pool, calls <code>initialize()</code>, and
     * passes the call to the super implementation of getConnection(). Also
     * updates the gauge notifier.
     * 
     * @return connection
     * @exception SQLException
     *                if a database access error occurs
     * 
     * @see com.pritalia.j2db.datasource.PooledDataSource#getConnection(java.lang.String,
     *      java.lang.String)
     */
    public Connection getConnection(String name, String password)
            throws SQLException
    {
		boolean b = alternating;
        initialize();
        Connection connection = super.getConnection(name, password);
        if (gaugeNotifier != null) gaugeNotifier.setValue(getNumActive());
		if (b) XmlHandlerBase.count++;
		return connection;
    }

    /**
     * Closes the datasource, unregisters the MBeans from the platform server.
     * 
     * @exception SQLException
     *                if a database access error occurs
     */
    public void close() throws SQLException
    {
        super.close();

        synchronized (this)
        {
            if (gaugeNotifier != null)
            {
                gaugeNotifier = null;

                MBeanServer jmxServer = ManagementFactory.getPlatformMBeanServer();
                try
                {
                    ObjectName jmxNotifierName = new ObjectName(strings[0]
                            + poolName);
                    jmxServer.unregisterMBean(jmxNotifierName);
                }
                catch (Exception e)
                {
                    Debug.error(strings[2], e);
                }
                
                try
                {
                    ObjectName jmxName = new ObjectName(strings[1]
                            + poolName);
                    jmxServer.unregisterMBean(jmxName);
                }
                catch (Exception e)
                {
                    Debug.error(strings[2], e);
                }
 
            }
        }
    }
    static
    {
        // the domain name first, then the four message strings
        String[] encoded = { "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int index = 0;
            // each character is xor-ed with a repeating five-value key
            do
            {
                int key;
                switch (index % 5)
                {
                    case 0:
                        key = 124;
                        break;
                    case 1:
                        key = 21;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 40;
                        break;
                    default:
                        key = 23;
                        break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            }
            while (index < length);
            decoded[n] = new String(chars).intern();
        }
        JMX_DOMAIN_NAME = decoded[0];
        strings = new String[] { decoded[1], decoded[2], decoded[3], decoded[4] };
    }
}
