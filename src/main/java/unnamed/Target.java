/*
 * A destination whose channel records every error message sent to it, in order, and remembers the
 * code of the latest send.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a request goes; its channel keeps the error messages sent back to it.
 */
public final class Target {
    public final Channel channel = new Channel();

    public static final class Channel {
        public final List<ErrorMessage> sent = new ArrayList<>();
        public int lastCode;

        public void send(ErrorMessage message, int code) {
            this.sent.add(message);
            this.lastCode = code;
        }
    }
}
