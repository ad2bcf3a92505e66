import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the tool the way an operator does: in its own JVM, reading its exit code, stdout and
 * stderr. The stand-in domain runs in the test JVM.
 */
public class SonicMfContainerToolTest {

    private static final String PASSWORD = "geheim";
    private static String url;

    /** A test-only agent that knows stop and start but no restart. */
    public interface StopStartAgentMBean {
        void stop();
        void start();
    }

    public static final class StopStartAgent implements StopStartAgentMBean {

        /**
         * Records calls in order across the whole class, so only one test may drive the ctr2 agent
         * or the exact "stop start " check breaks.
         */
        private final StringBuffer calls = new StringBuffer();

        public void stop() {
            calls.append("stop ");
        }

        public void start() {
            calls.append("start ");
        }
    }

    /**
     * Registered under Domain1.ctr2:ID=AGENT; lacking a restart operation, it makes the tool fall
     * back to stop then start.
     */
    private static final StopStartAgent STOP_START_AGENT = new StopStartAgent();

    @BeforeClass
    public static void startDomain() throws Exception {
        // Binding port 0 lets the OS pick a free port, and the probe is closed so the RMI registry
        // can bind it.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        // Both agents sit on the same MBean server, so one connection reaches ctr1 and ctr2.
        DomainStandIn.start(port, "Domain1", "Administrator", PASSWORD, new String[] { "ctr1" })
                .getMBeanServer().registerMBean(STOP_START_AGENT, new ObjectName("Domain1.ctr2:ID=AGENT"));
        url = "tcp://localhost:" + port;
    }

    @Test
    public void argumentChecksFailWithExitCode1() throws Exception {
        assertFails(run(PASSWORD, new String[0]), "Kein Befehl angegeben.");
        // An unknown command such as stop must yield the usage text.
        assertFails(run(PASSWORD, args("stop", "ctr1")), "Usage: SonicMfContainerTool");
        assertFails(run(PASSWORD, new String[] { "validate", "--domain", "Domain1", "--url", url, "--container", "ctr1" }),
                "domain, url und user sind Pflicht.");
        assertFails(run(PASSWORD, new String[] { "validate", "--domain", "Domain1", "--url", url, "--user", "Administrator" }),
                "container ist Pflicht");
        // A null password leaves ESB_SONIC_PASSWORD wholly unset in the child.
        assertFails(run(null, args("validate", "ctr1")), "ESB_SONIC_PASSWORD");
        assertFails(run(PASSWORD, new String[] { "validate", "--domain", "Domain1", "--url", url, "--user", "Administrator",
                "--container", "ctr1", "--timeout", "zehn" }), "java.lang.NumberFormatException");
    }

    @Test(timeout = 60000)
    public void validateReadsTheAgentOfTheContainer() throws Exception {
        // A full object name is passed, yet the output must still report container=ctr1.
        String[] result = run(PASSWORD, args("validate", "Domain1.ctr1:ID=AGENT"));
        assertEquals(result[2], "0", result[0]);
        assertTrue(result[1], result[1].startsWith("OK:ConnectionValidated container=ctr1 domain=Domain1 "));

        // No agent is registered for ctr9.
        assertFails(run(PASSWORD, args("validate", "ctr9")), "ERROR: javax.management.InstanceNotFoundException");
    }

    @Test(timeout = 60000)
    public void restartInvokesRestartElseStopThenStart() throws Exception {
        String[] result = run(PASSWORD, args("restart", "ctr1"));
        assertEquals(result[2], "0", result[0]);
        assertTrue(result[1], result[1].startsWith("OK:RestartInvoked path=MBean.restart container=ctr1 "));

        result = run(PASSWORD, args("restart", "ctr2"));
        assertEquals(result[2], "0", result[0]);
        assertTrue(result[1], result[1].startsWith("OK:RestartInvoked path=MBean.stop+start container=ctr2 "));
        assertEquals("stop start ", STOP_START_AGENT.calls.toString());

        // For ctr9 both paths fail, and stderr must list each path's error on its own line.
        result = run(PASSWORD, args("restart", "ctr9"));
        assertFails(result, "Neustart fehlgeschlagen:\nMBean.restart => javax.management.InstanceNotFoundException");
        assertTrue(result[2], result[2].contains("\nMBean.stop+start => javax.management.InstanceNotFoundException"));
    }

    private static String[] args(String command, String container) {
        return new String[] { command, "--domain", "Domain1", "--url", url, "--user", "Administrator",
                "--container", container };
    }

    private static void assertFails(String[] result, String error) {
        // Stderr is the assertion message, so a failing case shows the tool's own error.
        assertEquals(result[2], "1", result[0]);
        assertTrue(result[2], result[2].contains(error));
    }

    /** Returns exit code, stdout and stderr of the tool. */
    private static String[] run(String password, String[] args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("SonicMfContainerTool");
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Removes any inherited value so a password set in the test environment cannot leak into
        // the no-password case.
        builder.environment().remove("ESB_SONIC_PASSWORD");
        if (password != null) {
            builder.environment().put("ESB_SONIC_PASSWORD", password);
        }
        // Output goes to temp files rather than pipes, so a full pipe buffer never blocks the
        // child while waitFor waits.
        File out = File.createTempFile("tool", ".out");
        File err = File.createTempFile("tool", ".err");
        out.deleteOnExit();
        err.deleteOnExit();
        builder.redirectOutput(out).redirectError(err);
        // The files are read only after the process exits, so they hold its complete output.
        int exit = builder.start().waitFor();
        return new String[] { String.valueOf(exit), new String(Files.readAllBytes(out.toPath())),
                new String(Files.readAllBytes(err.toPath())) };
    }
}
