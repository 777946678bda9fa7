/*
 * Value describing one printed ticket: a preset, header and subtitle lines, QR content, a primary
 * value line, a timestamp, footer text and optional detail and extra lists. toJson writes each
 * field under a key equal to its field name. equals, hashCode and toString cover the same fourteen
 * fields in the same order, so two specs with identical content compare equal and hash alike.
 * Fields compared with Objects.equals may be null; the others are dereferenced directly and must
 * be non-null.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TicketSpec {

  /**
   * Written to JSON through name() and compared by reference in equals; it must be non-null for
   * hashCode.
   */
  public final TicketPreset preset;

  public final String merchantName;

  public final String serialHeaderLine;

  /**
   * May be null, because equals and hashCode go through Objects and toJson passes it to put.
   */
  public final String subtitleLine;

  public final String qrContent;

  public final String primaryValueLine;

  public final String timestampLabel;

  /**
   * May be null, handled the same way as subtitleLine.
   */
  public final String nextDueLine;

  public final String footerBrand;

  public final String footerHint;

  /**
   * Stored as a JSON boolean, not as a string.
   */
  public final boolean standardSquareQr;

  /**
   * Compared with List.equals, element by element in order.
   */
  public final List<String> detailLines;

  /**
   * May be null, like subtitleLine.
   */
  public final String rateNoteLine;

  public final List<String> pagoMovilLines;

  public TicketSpec(TicketPreset preset, String merchantName,
      String serialHeaderLine,
      String subtitleLine,
      String qrContent,
      String primaryValueLine,
      String timestampLabel,
      String nextDueLine,
      String footerBrand,
      String footerHint, boolean standardSquareQr,
      List<String> detailLines,
      String rateNoteLine,
      List<String> pagoMovilLines) {
    this.preset = preset;
    this.merchantName = merchantName;
    this.serialHeaderLine = serialHeaderLine;
    this.subtitleLine = subtitleLine;
    this.qrContent = qrContent;
    this.primaryValueLine = primaryValueLine;
    this.timestampLabel = timestampLabel;
    this.nextDueLine = nextDueLine;
    this.footerBrand = footerBrand;
    this.footerHint = footerHint;
    this.standardSquareQr = standardSquareQr;
    this.detailLines = detailLines;
    this.rateNoteLine = rateNoteLine;
    this.pagoMovilLines = pagoMovilLines;
  }

  /**
   * String fields that are null are left out of the output, since JSONObject.put with a null value
   * removes the key. The two lists become JSON arrays in list order.
   */
  public final String toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("preset", this.preset.name());
    json.put("merchantName", this.merchantName);
    json.put("serialHeaderLine", this.serialHeaderLine);
    json.put("subtitleLine", this.subtitleLine);
    json.put("qrContent", this.qrContent);
    json.put("primaryValueLine", this.primaryValueLine);
    json.put("timestampLabel", this.timestampLabel);
    json.put("nextDueLine", this.nextDueLine);
    json.put("footerBrand", this.footerBrand);
    json.put("footerHint", this.footerHint);
    // Anything reading this JSON depends on these exact key strings.
    json.put("standardSquareQr", this.standardSquareQr);
    json.put("rateNoteLine", this.rateNoteLine);
    json.put("detailLines", new JSONArray(this.detailLines));
    json.put("pagoMovilLines", new JSONArray(this.pagoMovilLines));
    String instance = json.toString();
    // The getClass call does not change the returned text; it would only throw if instance were
    // null.
    instance.getClass();
    return instance;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TicketSpec)) {
      return false;
    }
    TicketSpec ticketSpec = (TicketSpec) obj;
    // preset is matched by identity. Fields that must not be null use equals directly and throw if
    // this spec holds null there, while nullable fields and both lists go through Objects.equals.
    return this.preset == ticketSpec.preset && this.merchantName.equals(ticketSpec.merchantName)
        && this.serialHeaderLine.equals(ticketSpec.serialHeaderLine)
        && Objects.equals(this.subtitleLine, ticketSpec.subtitleLine)
        && this.qrContent.equals(ticketSpec.qrContent)
        && this.primaryValueLine.equals(ticketSpec.primaryValueLine)
        && this.timestampLabel.equals(ticketSpec.timestampLabel) && Objects.equals(this.nextDueLine,
        ticketSpec.nextDueLine) && this.footerBrand.equals(ticketSpec.footerBrand)
        && this.footerHint.equals(ticketSpec.footerHint)
        && this.standardSquareQr == ticketSpec.standardSquareQr && Objects.equals(
        this.detailLines, ticketSpec.detailLines) && Objects.equals(this.rateNoteLine,
        ticketSpec.rateNoteLine) && Objects.equals(this.pagoMovilLines,
        ticketSpec.pagoMovilLines);
  }

  @Override
  public final int hashCode() {
    // Each step adds the next field's hash to the running total and multiplies by 31, and the last
    // field is added without multiplying. Objects.hashCode gives 0 for null, and Boolean.hashCode
    // gives 1231 for true and 1237 for false.
    int result = this.preset.hashCode() * 31;
    result = (this.merchantName.hashCode() + result) * 31;
    result = (this.serialHeaderLine.hashCode() + result) * 31;
    result = (Objects.hashCode(this.subtitleLine) + result) * 31;
    result = (this.qrContent.hashCode() + result) * 31;
    result = (this.primaryValueLine.hashCode() + result) * 31;
    result = (this.timestampLabel.hashCode() + result) * 31;
    result = (Objects.hashCode(this.nextDueLine) + result) * 31;
    result = (this.footerBrand.hashCode() + result) * 31;
    result = (this.footerHint.hashCode() + result) * 31;
    result = (Boolean.hashCode(this.standardSquareQr) + result) * 31;
    result = (Objects.hashCode(this.detailLines) + result) * 31;
    result = (Objects.hashCode(this.rateNoteLine) + result) * 31;
    return Objects.hashCode(this.pagoMovilLines) + result;
  }

  @Override
  public final String toString() {
    // Lists every field in declaration order, and null values print as the word null.
    return "TicketSpec(preset=" + this.preset + ", merchantName=" + this.merchantName
        + ", serialHeaderLine=" + this.serialHeaderLine + ", subtitleLine=" + this.subtitleLine
        + ", qrContent=" + this.qrContent + ", primaryValueLine=" + this.primaryValueLine
        + ", timestampLabel=" + this.timestampLabel + ", nextDueLine=" + this.nextDueLine
        + ", footerBrand=" + this.footerBrand + ", footerHint=" + this.footerHint
        + ", standardSquareQr=" + this.standardSquareQr + ", detailLines=" + this.detailLines
        + ", rateNoteLine=" + this.rateNoteLine + ", pagoMovilLines=" + this.pagoMovilLines + ")";
  }
}
