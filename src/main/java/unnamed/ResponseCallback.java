/*
 * One method receives each incoming message buffer together with the reply path for it.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Takes the data that arrives on a channel; the reply goes back through reply.
 */
public interface ResponseCallback {
    void onMessage(ByteBuffer message, DataCallback reply);
}
