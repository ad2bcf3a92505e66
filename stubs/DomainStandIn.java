/*
 * Plain stand-in for the management domain that the tool talks to, which no registry serves.
 * It holds one agent MBean per container under <domain>.<container>:ID=AGENT and serves them
 * through the JDK's RMI connector server on loopback.
 * Start: java -cp target/test-classes DomainStandIn <port> <domain> <user> <container>...
 * with the password in ESB_SONIC_PASSWORD. It runs until it is ended.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public final class DomainStandIn {

    public interface AgentMBean {
        void restart();
        void stop();
        void start();
    }

    public static final class Agent implements AgentMBean {

        private final ObjectName name;

        Agent(ObjectName name) {
            this.name = name;
        }

        public void restart() {
            carriedOut("restart");
        }

        public void stop() {
            carriedOut("stop");
        }

        public void start() {
            carriedOut("start");
        }

        private void carriedOut(String operation) {
            System.out.println(name + " " + operation);
            System.out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        String[] containers = new String[args.length - 3];
        System.arraycopy(args, 3, containers, 0, containers.length);
        start(Integer.parseInt(args[0]), args[1], args[2], System.getenv("ESB_SONIC_PASSWORD"), containers);
        // The exported RMI objects keep the JVM running after main returns.
        System.out.println("Domain " + args[1] + " bereit auf tcp://localhost:" + args[0]);
    }

    /** Starts the domain on the port; the MBean server is reached through getMBeanServer(). */
    public static JMXConnectorServer start(int port, String domain, final String user, final String password,
            String[] containers) throws Exception {
        System.setProperty("java.rmi.server.hostname", "localhost");
        RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
            public ServerSocket createServerSocket(int p) throws IOException {
                return new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
            }
        };
        LocateRegistry.createRegistry(port, null, loopback);

        MBeanServer server = MBeanServerFactory.newMBeanServer();
        for (int i = 0; i < containers.length; i++) {
            ObjectName name = new ObjectName(domain + "." + containers[i] + ":ID=AGENT");
            server.registerMBean(new Agent(name), name);
        }

        Map env = new HashMap();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
            public Subject authenticate(Object credentials) {
                String[] c = credentials instanceof String[] ? (String[]) credentials : new String[0];
                if (c.length != 2 || !user.equals(c[0]) || !password.equals(c[1])) {
                    throw new SecurityException("Benutzer oder Kennwort abgelehnt.");
                }
                return new Subject();
            }
        });
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), env, server);
        connectorServer.start();
        return connectorServer;
    }
}
