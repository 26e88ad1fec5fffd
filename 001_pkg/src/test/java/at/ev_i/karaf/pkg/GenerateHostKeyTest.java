/*
 * Runs GenerateHostKey.main with RSA and 1024 against a temporary Karaf home, set through
 * karaf.home and karaf.base. It checks that etc/host.key is written and that SSHD's provider loads
 * it as an RSA key. A second run must fail with IOException and leave the stored bytes unchanged.
 * A run without an etc folder must fail without creating one.
 */
package at.ev_i.karaf.pkg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateHostKeyTest {

    @Rule
    public TemporaryFolder karaf = new TemporaryFolder();

    /**
     * Both properties point at the same folder, so home and base resolve to one etc directory.
     */
    private static void generate(File base) throws IOException {
        System.setProperty("karaf.home", base.getPath());
        System.setProperty("karaf.base", base.getPath());
        GenerateHostKey.main(new String[] {"RSA", "1024"});
    }

    @Test
    public void writesKeyAndNeverReplacesIt() throws Exception {
        File hostKey = new File(karaf.newFolder("etc"), "host.key");
        generate(karaf.getRoot());
        String file = hostKey.getPath();
        assertEquals("RSA", new SimpleGeneratorHostKeyProvider(file).loadKeys()[0].getPublic().getAlgorithm());

        // These bytes are compared after the second run fails, to prove the file was not
        // rewritten.
        byte[] stored = Files.readAllBytes(hostKey.toPath());
        try {
            generate(karaf.getRoot());
            fail("existing host.key replaced");
        } catch (IOException expected) {
            assertArrayEquals(stored, Files.readAllBytes(hostKey.toPath()));
        }
    }

    @Test
    public void refusesMissingEtc() throws Exception {
        try {
            generate(karaf.getRoot());
            fail("missing etc accepted");
        } catch (IOException expected) {
            assertFalse(new File(karaf.getRoot(), "etc").exists());
        }
    }

}
