/*
 * Tests an agent jar that should hand out its Instrumentation only to callers giving the key it
 * was loaded with. One test loads target/agent.jar into the running JVM through the Attach API
 * with several keys. The other starts a child JVM with -javaagent and debug logging, and checks
 * its exit code and output.
 */
package org.evdevia.util.jpa.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;

import org.junit.Test;

public class AgentTest {

	private static final String JAR = new File("target/agent.jar").getAbsolutePath();

	/**
	 * Attaches to this JVM by its own process id; detach sits in finally, so the connection closes
	 * even when loadAgent throws.
	 */
	private static void attach(final String key) throws Exception {
		VirtualMachine vm = VirtualMachine.attach(Long.toString(ManagementFactory.getRuntimeMXBean().getPid()));
		try {
			vm.loadAgent(JAR, key);
		} finally {
			vm.detach();
		}
	}

	/**
	 * AgentInitializationException means the agent's start method threw; the key must then yield
	 * no instrumentation.
	 */
	private static void refused(final String key) throws Exception {
		try {
			attach(key);
			fail("agent set up with key [" + key + "]");
		} catch (AgentInitializationException expected) {
			assertNull(Agent.getInstrumentation(key));
		}
	}

	@Test
	public void attachedAtRunTimeHandsInstrumentationOnlyForItsKey() throws Exception {
		// Before any load, the key yields nothing.
		assertNull(Agent.getInstrumentation("secret-key"));
		refused("weak");
		attach("secret-key");
		assertNotNull(Agent.getInstrumentation("secret-key"));
		assertNull(Agent.getInstrumentation("other-key"));
		// After a successful load, a second load with a different key is refused.
		refused("secret-key2");
	}

	@Test
	public void setUpAtStartAndCleanedUp() throws Exception {
		// The child only runs -version, so it exits soon after the agent starts; stderr is merged
		// so debug messages land in out.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:" + JAR + "=secret-key",
				"-D" + Agent.class.getName() + ".debug=true", "-version").redirectErrorStream(true).start();
		String out = new String(java.getInputStream().readAllBytes());
		// out is the assertion message, so a failure shows the child's output.
		assertEquals(out, 0, java.waitFor());
		assertTrue(out, out.contains(Agent.class.getName() + " set up.") && out.contains(" has been cleaned up."));
	}

}
