package at.ev_i.karaf.pkg;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;

import org.apache.karaf.main.Utils;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class GenerateHostKey {

    /**
     * Generate a SSH host key pair and store it in a file host.key under
     * $KARAF_BASE/etc/host.key.
     * <p>
     * This achieved by doing the following:
     * <ul>
     * <li>look at the first argument to get the key algorithm</li>
     * <li>look at the second argument to get the key size</li>
     * <li>check if the host.key file already exists</li>
     * <li>generate the key pair</li>
     * <li>store it in the host.key file</li>
     * </ul>
     * </p>
     * @param args
     *      Expects two arguments <algorithm> <keySize>, examples: <code>DSA 1024</code>, <code>DSA 2048</code>, <code>RSA 2048</code>, <code>RSA 3072</code>
     * @throws IOException
     *      In case of any error you should get an exception.
     */
    public static void main(String[] args) throws IOException {
        if (args == null || args.length != 2) {
            System.err.println("usage: GenerateHostKey <algorithm> <keySize>.");
            System.err.println("example: GenerateHostKey DSA 1024");
            // Exits with status 1 on a wrong argument count, so the parsing below always sees
            // exactly two arguments.
            System.exit(1);
        }

        // A non-numeric key size throws NumberFormatException here, not the documented
        // IOException.
        int keySize = Integer.parseInt(args[1]);

        // get directory $KARAF_BASE/etc
        File karafHome = Utils.getKarafHome();
        File karafBase = Utils.getKarafDirectory("karaf.base", "KARAF_BASE", karafHome, false, true);
        File etcDir = new File(karafBase, "etc");
        // All directory checks run before generation, so a bad location fails without generating
        // any key.
        if (!etcDir.exists()) {
            throw new IOException("Configuration directory [" + etcDir + "] does not exist.");
        }
        if (!etcDir.isDirectory()) {
            throw new IOException("Configuration directory [" + etcDir + "] is not a directory.");
        }
        if (!etcDir.canWrite()) {
            throw new IOException("Configuration directory [" + etcDir + "] is not writable.");
        }

        // and check for the host.key file
        File hostKey = new File(etcDir, "host.key");
        // An existing key is never replaced; delete the file first to regenerate it.
        if (hostKey.exists()) {
            throw new IOException("Host key [" + hostKey + "] already exists.");
        }

        // use Apache Mina's key generator to spit out the key pair
        SimpleGeneratorHostKeyProvider kp = new SimpleGeneratorHostKeyProvider(hostKey.getAbsolutePath(), args[0], keySize);
        // With no file at that path, loadKeys generates the pair and writes it to host.key; the
        // printed count is the number of pairs returned.
        KeyPair[] pairs = kp.loadKeys();
        System.out.println("Successfully stored [" + pairs.length + "] key pair(s) to [" + hostKey + "].");
    }

}
