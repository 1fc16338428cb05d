/*
 * Starts an in-process SSH server as soon as it is constructed, so a test gets a listening
 * loopback server from one call and must call stop when done. Login accepts exactly the given user
 * and password, or a key from authorizedKeys, and every command goes to the local shell.
 */
package uk.co.ralralia.raspberrysshlite;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.KeySetPublickeyAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * A real SSH server (Apache MINA sshd) on 127.0.0.1 for the tests: one user with a password, any
 * number of authorised public keys, and commands run by the machine's shell. Each instance makes
 * its own host key; pass a port to take over a closed server's port with a new key.
 */
public class SshTestServer {

    /**
     * Visible to tests in the package so they can attach listeners, such as a session counter,
     * after start.
     */
    final SshServer server = SshServer.setUpDefaultServer();
    final List<PublicKey> authorizedKeys = new ArrayList<>();

    public SshTestServer(String user, String password, int port) throws IOException {
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port, which the tests then read back through
        // port().
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setPublickeyAuthenticator(new KeySetPublickeyAuthenticator("test", authorizedKeys));
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.start();
    }

    public int port() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }
}
