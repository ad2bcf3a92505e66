/*
 * Stand-in for the connector client, which no registry serves. It hands the work on to the
 * JDK's JMX remote API: tcp://host:port names the RMI registry of the domain (see DomainStandIn),
 * user and password go as the connection's credentials.
 */
package com.sonicsw.mf.jmx.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMSConnectorClient {

    private JMXConnector connector;

    public void connect(JMSConnectorAddress address, long timeoutMs) throws Exception {
        String hostPort = address.connectionUrls.substring(address.connectionUrls.indexOf("://") + 3);
        final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + hostPort + "/jmxrmi");
        final Map env = new HashMap();
        env.put(JMXConnector.CREDENTIALS, new String[] { address.defaultUser, address.defaultPassword });

        // Connects on a daemon thread, so the attempt can be given up after timeoutMs.
        FutureTask task = new FutureTask(new Callable() {
            public Object call() throws Exception {
                return JMXConnectorFactory.connect(url, env);
            }
        });
        Thread thread = new Thread(task, "JMSConnectorClient-connect");
        thread.setDaemon(true);
        thread.start();
        try {
            connector = (JMXConnector) task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex) {
            task.cancel(true);
            throw new IOException("Keine Verbindung zu " + address.connectionUrls + " nach " + timeoutMs + " ms.");
        }
    }

    public MBeanInfo getMBeanInfo(ObjectName name) throws Exception {
        return connector.getMBeanServerConnection().getMBeanInfo(name);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception {
        return connector.getMBeanServerConnection().invoke(name, operation, params, signature);
    }

    public void disconnect() throws IOException {
        connector.close();
    }
}
