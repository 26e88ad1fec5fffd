/*
 * Drives a Karaf daemon through the call order a jsvc launcher uses: start, stop and destroy
 * before any init, then a full init and start. It then waits for the port file under the Karaf
 * home and connects to that port. Finally it checks that the home's lock file is held while the
 * daemon runs, and is free after stop and destroy.
 */
package at.ev_i.karaf.pkg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;

import org.junit.Test;

public class DaemonTest {

    private static final File HOME = new File("target/apache-karaf-2.1.2").getAbsoluteFile();

    /**
     * tryLock throws OverlappingFileLockException when this JVM already holds a lock on the file,
     * which gives true; otherwise the probe lock is released at once and the result is false.
     */
    private static boolean locked(FileChannel lock) throws Exception {
        try {
            lock.tryLock().release();
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        }
    }

    @Test
    public void startsAndStopsKarafAsJsvcDoes() throws Exception {
        System.setProperty("karaf.home", HOME.getPath());
        System.setProperty("karaf.startLocalConsole", "false");
        System.setProperty("jre-" + System.getProperty("java.specification.version"), "${jre-1.6}");
        File port = new File(HOME, "data/port");
        // Removing a stale port file means the wait loop below only sees a port written during
        // this run.
        port.delete();
        Daemon daemon = new Daemon();
        daemon.start();
        daemon.stop();
        daemon.destroy();
        daemon.init(new String[0]);
        daemon.start();
        // Polls at most 100 times at 100 ms, about 10 seconds, until the port file is no longer
        // empty.
        for (int i = 0; i < 100 && port.length() == 0; i++) {
            Thread.sleep(100);
        }
        new Socket("localhost", Integer.parseInt(Files.readString(port.toPath()).trim())).close();
        try (FileChannel lock = new RandomAccessFile(new File(HOME, "lock"), "rw").getChannel()) {
            assertTrue(locked(lock));
            daemon.stop();
            daemon.destroy();
            assertFalse(locked(lock));
            // Repeats start, stop and destroy with no new init after the earlier destroy.
            daemon.start();
            daemon.stop();
            daemon.destroy();
        }
    }

}
