/*
 * Single-method callback that receives a channel's answer as a ByteBuffer.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Gets the answer to data sent on a channel; null when there is none.
 */
public interface DataCallback {
    void reply(ByteBuffer data);
}
