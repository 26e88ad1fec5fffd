/*
 * Keeps the JVM's Instrumentation from agent startup and hands it only to callers passing the same
 * key given as the agent argument. Both entry points run one setup that refuses a second call or a
 * key under six characters; a shutdown hook clears the shared instance, after which lookups return
 * null.
 */
package org.evdevia.util.jpa.agent;

import java.lang.instrument.Instrumentation;

public final class Agent {

	private final Instrumentation instrumentation;
	private final String instrumentationKey;
	private static Agent instance;

	private static final class ShutdownHook extends Thread {

		private final Agent agent;

		ShutdownHook(final Agent agent) {
			this.agent = agent;
		}

		@Override
		public void run() {
			// Agent.class is the monitor the static synchronized methods use, so clearing never
			// interleaves with setup or lookup.
			synchronized (agent.getClass()) {
				if ("true".equals(System.getProperty(agent.getClass().getName() + ".debug"))) {
					System.err.println(agent.getClass().getName() + " has been cleaned up.");
				}
				instance = null;
			}
		}
	}

	private Agent(final Instrumentation instrumentation, final String instrumentationKey) {
		this.instrumentation = instrumentation;
		this.instrumentationKey = instrumentationKey;
	}

	public static final synchronized Instrumentation getInstrumentation(final String key) {
		// Comparing with key.equals means a null key throws NullPointerException once an instance
		// exists.
		if (instance != null && key.equals(instance.instrumentationKey)) {
			return instance.instrumentation;
		} else {
			return null;
		}
	}

	public static final synchronized void premain(final String agentArgs,
			final Instrumentation inst) {
		/*
		 * If there already is an instance, the agent has been set up twice
		 * (e.g. -javaagent:... was specified more than once), which is refused.
		 */
		if (instance != null) {
			throw new SecurityException("Attempted duplicate instrumentation with key ["
					+ agentArgs + "] specified.");
		}

		/*
		 * An instrumentation key is useless if it is too weak, anyway
		 */
		if (agentArgs == null || agentArgs.length() < 6) {
			// Six characters is the minimum: a five-character argument fails here.
			throw new SecurityException("Weak instrumentation key [" + agentArgs + "] specified.");
		}

		if ("true".equals(System.getProperty(Agent.class.getName() + ".debug"))) {
			System.err.println(Agent.class.getName() + " set up.");
		}

		instance = new Agent(inst, agentArgs);
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(instance));
	}

	public static void agentmain(final String agentArgs, final Instrumentation inst) {
		premain(agentArgs, inst);
	}
}
