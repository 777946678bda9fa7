/*
 * Turns a PIN and a hex salt into a derived key and posts the hex result to the activity's main
 * handler as a PrintTicketTask of kind 0. Any bad input ends in an INVALID_ARGS error on the reply
 * instead.
 */
package unnamed;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import market.onepay.pos.MainActivity;

/** Derives PBKDF2-HMAC-SHA256 of the PIN off the main thread and answers the key as hex. */
public final class PinKeyDeriver implements Runnable {
    public final String pin;
    public final String saltHex;
    public final int iterations;
    public final int keyLength;
    public final MainActivity activity;
    public final ChannelReply reply;

    public PinKeyDeriver(String pin, String saltHex, int iterations, int keyLength, MainActivity activity, ChannelReply reply) {
        this.pin = pin;
        this.saltHex = saltHex;
        this.iterations = iterations;
        this.keyLength = keyLength;
        this.activity = activity;
        this.reply = reply;
    }

    @Override
    public void run() {
        String hex;
        try {
            // Two hex digits make one byte: "0a1b" gives the bytes 0x0a and 0x1b.
            byte[] salt = new byte[saltHex.length() / 2];
            for (int i = 0; i < salt.length; i++) {
                // A non-hex digit makes parseInt throw, and the catch turns that into the
                // INVALID_ARGS error.
                salt[i] = (byte) Integer.parseInt(saltHex.substring(2 * i, 2 * i + 2), 16);
            }
            // keyLength counts bytes; PBEKeySpec wants bits.
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, iterations, keyLength * 8);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            StringBuilder out = new StringBuilder(key.length * 2);
            for (byte b : key) {
                // Masking with 0xff keeps a negative byte positive, so -1 prints as "ff".
                out.append(String.format("%02x", b & 0xff));
            }
            hex = out.toString();
        } catch (Exception e) {
            reply.error("INVALID_ARGS", "Parámetros PBKDF2 inválidos", null);
            return;
        }
        activity.mainHandler.post(new PrintTicketTask(activity, reply, hex, 0));
    }
}
