// Part of the device stand-ins: makes a fake service bindable and resolvable under its action.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

final class BoundServices {
    private BoundServices() {
    }

    static void register(Application app, String action, ComponentName component, IBinder service) {
        Intent intent = new Intent(action).setPackage(component.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        if (info.serviceInfo == null) {
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = component.getPackageName();
            info.serviceInfo.name = component.getClassName();
        }
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
