package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * STAND-IN for the serial line between an M700/P700 handset and its DSRC reader: a pty pair made
 * by socat, one end linked at the path the SDK opens (/dev/ttyMSM2 from SDK 28 on), the reader
 * stand-in serving the other end. close() ends socat, which removes the links.
 */
public class SerialLinkStandIn implements AutoCloseable {
    public static final String HANDSET_PATH = "/dev/ttyMSM2";

    private final Process socat;
    private final Thread server;
    private volatile boolean running = true;

    public SerialLinkStandIn(DsrcReaderStandIn reader) throws IOException, InterruptedException {
        Path peer = Files.createTempDirectory("dsrc").resolve("reader");
        Files.deleteIfExists(Paths.get(HANDSET_PATH));
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + HANDSET_PATH,
                "pty,raw,echo=0,link=" + peer).redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(new File(HANDSET_PATH).exists() && peer.toFile().exists()); i++) {
            Thread.sleep(20);
        }
        if (!peer.toFile().exists()) {
            socat.destroy();
            throw new IOException("socat made no pty pair");
        }
        InputStream in = new FileInputStream(peer.toFile());
        OutputStream out = new FileOutputStream(peer.toFile());
        server = new Thread(() -> {
            byte[] buf = new byte[512];
            try {
                while (running) {
                    int n = in.read(buf);
                    if (n <= 0) {
                        continue;
                    }
                    byte[] reply = reader.receive(buf, 0, n);
                    if (reply.length > 0) {
                        out.write(reply);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // The pty went away: the link is closed.
            } finally {
                try {
                    in.close();
                    out.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }, "dsrc-serial-standin");
        server.setDaemon(true);
        server.start();
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        socat.destroy();
        socat.waitFor();
        server.join(1000);
    }
}
