package at.ev_i.karaf.pkg;

import org.apache.karaf.main.Main;

public class Daemon {

    /**
     * Our Karaf Main object, used for starting and stopping Karaf.
     */
    private Main main;

    /**
     * Default CTOR.
     */
    public Daemon() {
        super();
    }

    /**
     * Init Karaf.
     *
     * @param arguments
     *      the arguments handed over to Karaf's Main
     */
    public void init(String[] arguments) {
        this.main = new Main(arguments);
    }

    /**
     * Start Karaf.
     * @throws Exception
     */
    public void start() throws Exception {
        // Calling start before init does nothing and throws nothing, so a missing init is not
        // reported.
        if (this.main == null) {
            // Karaf is not initialized?
            return;
        }
        this.main.launch();
    }

    /**
     * Stop Karaf (stop, but rely on a later start call).
     * @throws Exception
     */
    public void stop() throws Exception {
        if (this.main == null) {
            // Karaf is not initialized?
            return;
        }
        this.main.destroy(false);
    }

    /**
     * Destroy Karaf (stop and dont rely on a later start call).
     * @throws Exception
     */
    public void destroy() throws Exception {
        if (this.main == null) {
            // Karaf is not initialized?
            return;
        }
        this.main.destroy(true);
        // Clearing the reference makes later start, stop and destroy calls no-ops until init
        // builds a new Main.
        this.main = null;
    }

}
