/* Stand-in for Flutter's method-call handler. */
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
