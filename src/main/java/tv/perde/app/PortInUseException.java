/*
 * IOException for a local port that is already taken, keeping the port number and the cause with a
 * localized message.
 */
package tv.perde.app;

import java.io.IOException;

public final class PortInUseException extends IOException {
    public final int port;

    public PortInUseException(int port, IOException cause) {
        super(MainActivity.localize("127.0.0.1:" + port + " kullanımda", "127.0.0.1:" + port + " is in use"), cause);
        this.port = port;
    }
}
