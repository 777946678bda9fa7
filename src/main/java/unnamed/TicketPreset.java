/*
 * Five ticket kinds; reordering them changes which scan prompt each one receives.
 */
package unnamed;

/** Ticket kinds; TicketRenderer picks the scan prompt by this order. */
public enum TicketPreset {
    PRE_CUENTA,
    RECEIPT,
    ORDER,
    TAB,
    TEST_58MM
}
