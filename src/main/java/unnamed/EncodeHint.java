package unnamed;

/** The QR encoder hints TicketRenderer sets; names match ZXing's EncodeHintType. */
public enum EncodeHint {
    CHARACTER_SET,
    QR_VERSION
}
