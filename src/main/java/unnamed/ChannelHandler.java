/*
 * Registers a response callback per channel name and sends ByteBuffer data to a channel.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ChannelHandler {
    void registerListener(String channel, ResponseCallback callback);

    void sendData(String channel, ByteBuffer data, DataCallback callback);
}
