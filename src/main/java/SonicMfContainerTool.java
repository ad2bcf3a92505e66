/*
 * Connects to a management connector over JMX and either checks that a container's agent MBean can
 * be read or asks that container to restart. main checks the options parsed by Args, opens a
 * client through reflection, runs one command and disconnects in a finally block. Connector
 * classes and methods are looked up by name at runtime, so a missing class or method shows up as
 * an exception that main reports. The OK result line goes to stdout, while progress and errors go
 * to stderr.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.management.ObjectName;

public final class SonicMfContainerTool {

    public static final String TOOL_VERSION = "2026-07-29-restart-empty-params";

    public static void main(String[] args) {
        info("ToolVersion=" + TOOL_VERSION);

        try {
            Args a = Args.parse(args);
            // The command word must be exactly validate or restart, case-sensitive, and is checked
            // before any connection is attempted.
            if (!"validate".equals(a.command) && !"restart".equals(a.command)) {
                fail("Usage: SonicMfContainerTool <validate|restart> --domain D --url U --user U --container C [--timeout SEC]");
                return;
            }
            if (isBlank(a.domain) || isBlank(a.url) || isBlank(a.user)) {
                fail("domain, url und user sind Pflicht.");
                return;
            }
            if (isBlank(a.container)) {
                fail("container ist Pflicht fuer validate/restart.");
                return;
            }
            // The password comes only from the ESB_SONIC_PASSWORD environment variable (see
            // Args.parse), never from the command line.
            if (isBlank(a.password)) {
                fail("Das Sonic-Kennwort wurde nicht ueber ESB_SONIC_PASSWORD bereitgestellt.");
                return;
            }

            // Five-second floor: --timeout 2 gives 2000 ms, raised to 5000, and the default 60
            // gives 60000; multiplying by a long keeps large values from overflowing int.
            long timeoutMs = Math.max(5000L, a.timeoutSec * 1000L);
            Object client = connect(a.url, a.user, a.password, timeoutMs);
            try {
                if ("validate".equals(a.command)) {
                    validateConnection(client, a.domain, a.container);
                } else {
                    restart(client, a.domain, a.container);
                }
            } finally {
                disconnect(client);
            }
        } catch (Throwable t) {
            // Reflective calls wrap real errors in InvocationTargetException, so the innermost
            // cause is reported instead of the wrapper.
            Throwable root = rootOf(t);
            String msg = root.getMessage();
            if (msg == null) {
                msg = "(keine Detailmeldung)";
            }
            fail(root.getClass().getName() + ": " + msg);
        }
    }

    /**
     * Builds the connector address from a Hashtable of URL and default credentials, creates the
     * client with its no-arg constructor, applies the optional timeout, then calls whichever
     * connect overload findConnect picks.
     */
    private static Object connect(String url, String user, String password, long timeoutMs) throws Exception {
        Hashtable ht = new Hashtable();
        ht.put("ConnectionURLs", url);
        ht.put("DefaultUser", user);
        ht.put("DefaultPassword", password);

        Class addrClass = Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorAddress");
        Constructor addrCtor = addrClass.getConstructor(new Class[] { Hashtable.class });
        Object address = addrCtor.newInstance(new Object[] { ht });

        Class clientClass = Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorClient");
        Constructor clientCtor = clientClass.getConstructor(new Class[0]);
        Object client = clientCtor.newInstance(new Object[0]);

        trySetTimeout(client, timeoutMs);

        Method connect = findConnect(clientClass);
        if (connect == null) {
            throw new IllegalStateException("JMSConnectorClient.connect(...) wurde nicht gefunden.");
        }

        Class[] params = connect.getParameterTypes();
        // A two-argument overload gets the timeout as its second argument, converted by boxTimeout
        // to that parameter's type; otherwise only the address is passed.
        if (params.length == 2) {
            connect.invoke(client, new Object[] { address, boxTimeout(params[1], timeoutMs) });
        } else {
            connect.invoke(client, new Object[] { address });
        }
        return client;
    }

    /**
     * A thrown error or a null MBeanInfo means the check failed; only success prints the OK line.
     */
    private static void validateConnection(Object client, String domain, String container) throws Exception {
        String containerName = shortContainer(container);
        // For domain Domain1 and container spec Domain1.ctr1 this builds Domain1.ctr1:ID=AGENT.
        ObjectName agentName = new ObjectName(domain + "." + containerName + ":ID=AGENT");
        info("ValidatingObjectName=" + agentName);

        Method getMBeanInfo = findMethod(client.getClass(), "getMBeanInfo", new Class[] { ObjectName.class });
        if (getMBeanInfo == null) {
            throw new IllegalStateException("getMBeanInfo(ObjectName) wurde nicht gefunden.");
        }
        Object result = getMBeanInfo.invoke(client, new Object[] { agentName });
        if (result == null) {
            throw new IllegalStateException("Die Container-MBean konnte nicht gelesen werden.");
        }
        System.out.println("OK:ConnectionValidated container=" + containerName + " domain=" + domain + " tool=" + TOOL_VERSION);
        System.out.flush();
    }

    /**
     * Tries the strategies in order and stops at the first that completes: a single restart
     * operation, then stop followed by start. Each failed strategy is logged and collected, and if
     * none succeeds one exception lists them all.
     */
    private static void restart(Object client, String domain, String container) throws Exception {
        String containerName = shortContainer(container);
        ObjectName agentName = new ObjectName(domain + "." + containerName + ":ID=AGENT");
        info("ObjectName=" + agentName);

        StringBuffer failures = new StringBuffer();

        String[][] mbeanOps = new String[][] {
                new String[] { "restart" },
                new String[] { "stop", "start" }
        };

        for (int i = 0; i < mbeanOps.length; i++) {
            String[] ops = mbeanOps[i];
            // If stop succeeds but start throws, the whole stop+start attempt counts as failed.
            try {
                for (int j = 0; j < ops.length; j++) {
                    info("Trying MBean.invoke(" + ops[j] + ")");
                    invokeNoArgs(client, agentName, ops[j]);
                }
                okRestart("MBean." + joinOps(ops), containerName, domain);
                return;
            } catch (Throwable t) {
                Throwable root = rootOf(t);
                String line = "MBean." + joinOps(ops) + " => " + root.getClass().getName() + ": " + root.getMessage();
                warn(line);
                failures.append(line).append('\n');
            }
        }

        throw new IllegalStateException("Neustart fehlgeschlagen:\n" + failures.toString());
    }

    /**
     * Joins operation names with '+', e.g. {stop, start} becomes stop+start for log and OK lines.
     */
    private static String joinOps(String[] ops) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ops.length; i++) {
            if (i > 0) {
                sb.append('+');
            }
            sb.append(ops[i]);
        }
        return sb.toString();
    }

    /**
     * Calls the client's invoke(ObjectName, String, Object[], String[]) with empty parameter and
     * signature arrays, which matches an operation taking no arguments.
     */
    private static void invokeNoArgs(Object client, ObjectName target, String operation) throws Exception {
        Method invoke = findMethod(client.getClass(), "invoke",
                new Class[] { ObjectName.class, String.class, Object[].class, String[].class });
        if (invoke == null) {
            throw new IllegalStateException("invoke(...) wurde nicht gefunden.");
        }
        invoke.invoke(client, new Object[] { target, operation, new Object[] {}, new String[] {} });
    }

    private static void okRestart(String path, String container, String domain) {
        System.out.println(
                "OK:RestartInvoked path=" + path + " container=" + container + " domain=" + domain
                        + " tool=" + TOOL_VERSION);
        System.out.flush();
    }

    /**
     * Errors here are swallowed so a failing disconnect in main's finally cannot replace the
     * command's own result or error.
     */
    private static void disconnect(Object client) {
        try {
            Method disconnect = findMethod(client.getClass(), "disconnect", new Class[0]);
            if (disconnect != null) {
                disconnect.invoke(client, new Object[0]);
            }
        } catch (Throwable ignore) {
            // Bewusst still
        }
    }

    /**
     * A client without setTimeout(long), or one whose call fails, simply keeps its own timeout.
     */
    private static void trySetTimeout(Object client, long timeoutMs) {
        try {
            Method setTimeout = findMethod(client.getClass(), "setTimeout", new Class[] { Long.TYPE });
            if (setTimeout != null) {
                setTimeout.invoke(client, new Object[] { Long.valueOf(timeoutMs) });
            }
        } catch (Throwable ignore) {
            // Bewusst still
        }
    }

    /**
     * Returns the first public connect method with one or two parameters in getMethods order, or
     * null; that order is not specified by the platform, so with several matching overloads the
     * choice can vary.
     */
    private static Method findConnect(Class clientClass) {
        Method[] methods = clientClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!"connect".equals(m.getName())) {
                continue;
            }
            Class[] params = m.getParameterTypes();
            if (params.length == 1 || params.length == 2) {
                return m;
            }
        }
        return null;
    }

    private static Method findMethod(Class type, String name, Class[] params) {
        try {
            return type.getMethod(name, params);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    /**
     * An int or Integer parameter receives whole seconds, at least 1 and capped at
     * Integer.MAX_VALUE: 60000 ms gives 60, 1500 ms gives 1. Any other type receives the
     * milliseconds as a Long.
     */
    private static Object boxTimeout(Class targetType, long millis) {
        if (targetType == Integer.TYPE || targetType == Integer.class) {
            long seconds = Math.max(1L, millis / 1000L);
            if (seconds > Integer.MAX_VALUE) {
                seconds = Integer.MAX_VALUE;
            }
            return Integer.valueOf((int) seconds);
        }
        return Long.valueOf(millis);
    }

    /**
     * Expects a non-null spec, which main's blank check ensures, and keeps the last dotted segment
     * before any colon: " Domain1.ctr1:ID=AGENT " gives ctr1. A colon at index 0 is not cut, and a
     * trailing dot leaves the value unchanged, so "ctr1." stays "ctr1.".
     */
    private static String shortContainer(String containerSpec) {
        String v = containerSpec.trim();
        int colon = v.indexOf(':');
        if (colon > 0) {
            v = v.substring(0, colon);
        }
        int dot = v.lastIndexOf('.');
        if (dot >= 0 && dot < v.length() - 1) {
            v = v.substring(dot + 1);
        }
        return v;
    }

    private static Throwable rootOf(Throwable t) {
        Throwable cur = t;
        // The self-reference check stops the walk on a throwable whose cause is itself.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    private static void info(String message) {
        System.err.println("INFO: " + message);
    }

    private static void warn(String message) {
        System.err.println("WARN: " + message);
    }

    /**
     * Terminates the JVM with status 1, so statements after a fail call are not reached.
     */
    private static void fail(String message) {
        System.err.println("ERROR: " + message);
        System.exit(1);
    }

    private static final class Args {

        private String command;
        private String domain;
        private String url;
        private String user;
        private String password;
        private String container;
        private int timeoutSec = 60;

        /**
         * Scans options after the command word; an unknown option, or a known one with no
         * following value, is skipped, and a repeated option keeps its last value. A non-numeric
         * --timeout throws NumberFormatException, which main's catch reports.
         */
        private static Args parse(String[] argv) {
            Args a = new Args();
            // fail exits here, so argv[0] below is read only when at least one argument exists.
            if (argv == null || argv.length == 0) {
                fail("Kein Befehl angegeben.");
            }
            a.command = argv[0];
            a.password = System.getenv("ESB_SONIC_PASSWORD");

            for (int i = 1; i < argv.length; i++) {
                String arg = argv[i];
                if ("--domain".equals(arg) && i + 1 < argv.length) {
                    a.domain = argv[++i];
                } else if ("--url".equals(arg) && i + 1 < argv.length) {
                    a.url = argv[++i];
                } else if ("--user".equals(arg) && i + 1 < argv.length) {
                    a.user = argv[++i];
                } else if ("--container".equals(arg) && i + 1 < argv.length) {
                    a.container = argv[++i];
                } else if ("--timeout".equals(arg) && i + 1 < argv.length) {
                    a.timeoutSec = Integer.parseInt(argv[++i]);
                }
            }
            return a;
        }
    }
}
