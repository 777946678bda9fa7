/*
 * Drives the update and telemetry plugins of the POS activity under Robolectric by sending method
 * calls on their two channels and reading the answers. Each test starts from setUp, which builds a
 * fresh activity, marks the installed package as signed by certificate "a", and creates the
 * updates directory that the APK helper and the security gate share. Calls go through send, which
 * idles the main looper once, or through reply, which keeps idling until a background thread posts
 * the answer. Some tests call ApkSecurityGate and NativeCrashBuffer directly, or write encoded
 * crash records into preferences, to check drain and acknowledge.
 */
package market.onepay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.WindowManager;


import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import market.onepay.onetelemetry.NativeCrashBuffer;
import market.onepay.onetelemetry.NativeCrashRecord;
import market.onepay.onetelemetry.OneTelemetryPlugin;
import market.onepay.oneupdate.ApkSecurityGate;
import market.onepay.pos.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

import standins.TestApks;

import unnamed.ChannelReply;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private static final String UPDATE = "market.onepay.oneupdate/channel";
    private static final String TELEMETRY = "market.onepay.onetelemetry/vitals";
    private static final String PKG = "market.onepay.pos";
    /**
     * Set again before each test; gate_rules hashes its encoding to build the accepted signer
     * digest set.
     */
    private static X509Certificate certA;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File updates;

    @Before
    public void setUp() throws Exception {
        certA = TestApks.certificate("a");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The installed app is signed by certA.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG).signatures =
                new Signature[]{new Signature(certA.getEncoded())};
        // Created before any test so apk() can write candidates into it and the gate can check
        // candidate paths against it.
        updates = new File(activity.getFilesDir(), "updates");
        updates.mkdirs();
    }

    @Test
    public void getInstalledVersionInfo() {
        // The call takes null arguments; versionCode comes back as a Long, so the expected value
        // is 1L rather than 1.
        Map<?, ?> info = reply(UPDATE, "getInstalledVersionInfo", null);
        assertEquals(PKG, info.get("packageName"));
        assertEquals("1.0.0", info.get("versionName"));
        assertEquals(1L, info.get("versionCode"));
        assertEquals(false, info.get("isDev"));
    }

    @Test
    public void prepareApkUpdate_goesThroughInstallSettings() {
        // With install permission off, prepare cannot answer at once: it opens the install-sources
        // settings screen and waits for its result.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Denied in settings: the result 4103 answers with the hint.
        Object[] first = send(UPDATE, "prepareApkUpdate", null);
        // No answer yet, because the call is parked until the settings screen returns.
        assertNull(first[0]);
        ShadowActivity.IntentForResult trip = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4103, trip.requestCode);
        assertEquals("package:" + PKG, trip.intent.getDataString());
        // Result code 0 is a cancelled screen; with permission still off, the parked call then
        // answers ok false.
        shadowOf(activity).receiveResult(trip.intent, 0, null);
        idle();
        assertEquals(false, ((Map<?, ?>) first[1]).get("ok"));

        // Allowed in settings: coming back (pause, resume) finishes the prepare.
        Object[] second = send(UPDATE, "prepareApkUpdate", null);
        assertNull(second[0]);
        // Permission is granted while the app is away and no activity result is delivered, so only
        // the pause and resume below can complete the parked call.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        idle();
        Map<?, ?> ok = (Map<?, ?>) second[1];
        assertEquals(true, ok.get("ok"));
        assertEquals(updates.getAbsolutePath(), ok.get("updatesDir"));
        assertEquals(true, ok.get("requireHttps"));
        // A prepared session keeps the screen on and holds a wake lock until it is cancelled, as
        // cancelApkUpdate_releasesTheSession shows.
        assertTrue(keepScreenOn());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void installDownloadedApk_opensInstallerOrAnswers() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Version 2 is newer than the installed 1, and the filler bytes make the file large, so
        // the provider must report its real size.
        File apk = apk("download.apk", PKG, 2, false, 1_100_000);
        long size = apk.length();
        Map<?, ?> launched = install(apk);
        assertEquals(true, launched.get("launched"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The approved APK is served under a fixed name through the app's file provider, not from
        // its download path.
        assertEquals("content://" + PKG + ".oneupdate.fileprovider/updates/verified-update.apk", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Column 0 of the provider cursor is the display name and column 1 the size, which must
        // equal the source file's length.
        try (Cursor c = activity.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("verified-update.apk", c.getString(0));
            assertEquals(size, c.getLong(1));
        }

        // Same version as the installed one: answered as up to date, and the candidate file is
        // deleted.
        File same = apk("same.apk", PKG, 1, false, 0);
        Map<?, ?> upToDate = install(same);
        assertEquals(true, upToDate.get("upToDate"));
        assertFalse(same.exists());

        // Newer but signed by "b": rejected and deleted, and no installer is started.
        File foreign = apk("foreign.apk", PKG, 3, true, 0);
        Map<?, ?> rejected = install(foreign);
        assertEquals(false, rejected.get("ok"));
        assertTrue(((String) rejected.get("error")).startsWith("No se pudo verificar la actualización"));
        assertFalse(foreign.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelApkUpdate_releasesTheSession() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The first prepare opens a session; a second one while it is open is refused with an
        // error instead of replacing it.
        assertEquals(true, reply(UPDATE, "prepareApkUpdate", null).get("ok"));
        assertEquals("Ya hay una descarga en curso", reply(UPDATE, "prepareApkUpdate", null).get("error"));
        assertEquals(true, reply(UPDATE, "cancelApkUpdate", null).get("ok"));
        assertFalse(keepScreenOn());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // After cancel a new prepare succeeds again, so cancel fully ends the session.
        assertEquals(true, reply(UPDATE, "prepareApkUpdate", null).get("ok"));
    }

    @Test
    public void gate_rules() throws Exception {
        // The digest set holds only the installed signer's hash; verify() fixes the installed
        // version at 1.
        Set<String> installed = Collections.singleton(ApkSecurityGate.INSTANCE.sha256Hex(certA.getEncoded()));
        File newer = apk("newer.apk", PKG, 5, false, 0);
        // Version 5 from signer "a" passes and version 1 is up to date, while version 0, signer
        // "b", another package name or an empty digest set are rejected.
        assertTrue(verify(newer, installed) instanceof ApkSecurityGate.Decision.Approved);
        assertTrue(verify(apk("equal.apk", PKG, 1, false, 0), installed)
                instanceof ApkSecurityGate.Decision.AlreadyUpToDate);
        assertRejected(verify(apk("older.apk", PKG, 0, false, 0), installed));
        assertRejected(verify(apk("other-signer.apk", PKG, 5, true, 0), installed));
        assertRejected(verify(apk("other-pkg.apk", "market.onepay.other", 5, false, 0), installed));
        assertRejected(verify(newer, Collections.emptySet()));
        // One changed byte fails verification.
        byte[] bytes = Files.readAllBytes(newer.toPath());
        // Flips the lowest bit of byte 40 and saves the result as a new file inside the updates
        // directory.
        bytes[40] ^= 1;
        File tampered = new File(updates, "tampered.apk");
        Files.write(tampered.toPath(), bytes);
        assertRejected(verify(tampered, installed));
        // A good APK outside the updates directory, reached directly or through "..".
        Files.copy(newer.toPath(), new File(activity.getFilesDir(), "escaped.apk").toPath());
        assertRejected(verify(new File(activity.getFilesDir(), "escaped.apk"), installed));
        // Rejected even though its path text starts with the updates directory.
        assertRejected(verify(new File(updates, "../escaped.apk"), installed));
    }

    @Test
    public void getDeviceVitals() {
        // A sticky battery broadcast with level 45 over scale 50 gives 45 * 100 / 50 = 90 percent,
        // and status FULL is reported as charging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        Map<?, ?> vitals = reply(TELEMETRY, "getDeviceVitals", null);
        assertEquals(90, vitals.get("batteryLevel"));
        assertEquals(true, vitals.get("isCharging"));
        assertEquals(1L, vitals.get("appVersionCode"));
        // Matches the SDK level this Robolectric run emulates.
        assertEquals("Android 15 (API 35)", vitals.get("osVersion"));
    }

    @Test
    public void uncaughtException_isStoredScrubbed() throws Exception {
        // Robolectric keeps the app's statics between tests but gives each a new Application:
        // let a new activity install the handler for this one, as at a process start.
        Field installed = OneTelemetryPlugin.class.getDeclaredField("crashHandlerInstalled");
        installed.setAccessible(true);
        installed.setBoolean(null, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The thread name contains the record separator "|", and the message holds an email
        // address and a token query value, which the stored record must keep, mask and redact
        // respectively.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("pago de juan@example.com con https://api.x/pay?token=s3cr3t fallido");
        }, "cobro|1");
        t.start();
        // The uncaught-exception handler runs on the dying thread before it ends, so after join
        // the record is already stored.
        t.join();
        List<?> records = (List<?>) send(TELEMETRY, "drainNativeCrashes", null)[1];
        // The newest record is the last in the list; any earlier entries are ignored.
        Map<?, ?> record = (Map<?, ?>) records.get(records.size() - 1);
        assertEquals("cobro|1", record.get("thread"));
        String title = (String) record.get("title");
        assertTrue(title, title.startsWith("IllegalStateException: pago de [MASKED_EMAIL] con https://api.x/pay?token=[REDACTED]"));
        assertFalse(((String) record.get("stack")).contains("s3cr3t"));
    }

    @Test
    public void drainNativeCrashes() {
        // The raw buffer holds one encoded record followed by a malformed line; drain returns only
        // the record, with its separator and newline restored.
        crashPrefs().edit().putString("crashes_raw", NativeCrashBuffer.INSTANCE.encode(Collections.singletonList(
                new NativeCrashRecord(200L, "io", "B: y|z", "s2\nat b"))) + "\nnot-a-record").commit();
        List<?> records = (List<?>) send(TELEMETRY, "drainNativeCrashes", null)[1];
        assertEquals(Collections.singletonList(Map.of("timestamp", 200L, "thread", "io", "title", "B: y|z",
                "stack", "s2\nat b")), records);
    }

    @Test
    public void ackNativeCrashes() {
        // Three records at 100, 200 and 300 ms.
        crashPrefs().edit().putString("crashes_raw", NativeCrashBuffer.INSTANCE.encode(Arrays.asList(
                new NativeCrashRecord(100L, "main", "A", ""), new NativeCrashRecord(200L, "main", "B", ""),
                new NativeCrashRecord(300L, "main", "C", "")))).commit();
        // Acknowledging up to 200 removes the records at 100 and 200, so the bound is inclusive,
        // and the answer value is null.
        assertNull(send(TELEMETRY, "ackNativeCrashes", Collections.singletonMap("maxTimestampMs", 200))[1]);
        List<?> left = (List<?>) send(TELEMETRY, "drainNativeCrashes", null)[1];
        assertEquals(1, left.size());
        assertEquals("C", ((Map<?, ?>) left.get(0)).get("title"));
        // With no bound, acknowledge removes everything, and the preference key itself disappears.
        send(TELEMETRY, "ackNativeCrashes", null);
        assertFalse(crashPrefs().contains("crashes_raw"));
    }

    @Test
    public void crashBuffer_rules() {
        NativeCrashBuffer buf = NativeCrashBuffer.INSTANCE;
        // Escaping survives a round trip; broken lines are skipped.
        NativeCrashRecord odd = new NativeCrashRecord(7L, "a|b\\c", "T\\p|", "l1\r\nl2|");
        assertEquals(Collections.singletonList(odd),
                buf.decode("x|y|z|w\n1|2|3\n9|t| |s\n" + buf.encode(Collections.singletonList(odd))));
        // Only the newest records are kept.
        String raw = null;
        for (int i = 1; i <= 12; i++) {
            // Appends with timestamp i and a cap of 10: after 12 appends, records 1 and 2 are
            // evicted, so the oldest one left has timestamp 3.
            raw = buf.append(raw, "main", new RuntimeException("e" + i), i, 10);
        }
        assertEquals(3L, buf.decode(raw).get(0).getTimestampMs());
        assertEquals(10, buf.decode(raw).size());
        // Scrubbing of secrets and personal data.
        assertEquals("Bearer [REDACTED] https://[REDACTED]:[REDACTED]@h/p#[REDACTED] [MASKED_PHONE] [MASKED_ID] "
                        + "[MASKED_ACCOUNT] [REDACTED_JWT]",
                buf.scrubText("Bearer abcd1234 https://u:pw@h/p#frag 0414-555-1234 V-12345678 "
                        + "4111 1111 1111 1111 eyJhbGciOi.eyJzdWIiOjF9.sig", 500));
        // A long cause chain still gives a bounded stack and a short title.
        Throwable deep = new RuntimeException("x");
        // Builds 201 nested causes, then wraps them in one with a 5000-character message.
        for (int i = 0; i < 200; i++) {
            deep = new RuntimeException("level " + i, deep);
        }
        deep = new RuntimeException("y".repeat(5000), deep);
        NativeCrashRecord rec = buf.formatThrowable("main", deep, 1L);
        // The stack is cut at 2048 characters and the title at 260, however deep the chain or long
        // the message.
        assertTrue(rec.getStack().length() <= 2048);
        assertTrue(rec.getTitle().length() <= 260);
        // An empty thread name is stored as "unknown".
        assertEquals("unknown", buf.formatThrowable("", deep, 1L).getThread());
    }

    /**
     * Runs every task queued on the main looper, where channel replies and activity callbacks are
     * delivered.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Sends a call and runs the main looper once: {kind, value}, still null if not answered. */
    private Object[] send(String channel, String method, Object args) {
        Object[] box = new Object[2];
        // The reply callback copies the answer's kind and value into the box.
        activity.messenger.send(channel, new MethodCall(method, args), new ChannelReply((kind, value) -> {
            box[0] = kind;
            box[1] = value;
        }));
        idle();
        return box;
    }

    /** Like send, but waits for an answer from a background thread too. */
    private Map<?, ?> reply(String channel, String method, Object args) {
        Object[] answer = send(channel, method, args);
        // Waits up to 20 seconds, yielding so background workers can post their reply, then idling
        // so it is delivered.
        long end = System.currentTimeMillis() + 20_000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            Thread.yield();
            idle();
        }
        // Fails unless the call got a success reply; a timeout leaves the kind null and also fails
        // here.
        assertEquals("reply", answer[0]);
        return (Map<?, ?>) answer[1];
    }

    private Map<?, ?> install(File apk) {
        return reply(UPDATE, "installDownloadedApk", Collections.singletonMap("filePath", apk.getPath()));
    }

    private boolean keepScreenOn() {
        // Idles first so any queued window-flag change is applied before the flags are read.
        idle();
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private SharedPreferences crashPrefs() {
        // The same preference file the telemetry plugin keeps its crash buffer in, under the key
        // crashes_raw.
        return activity.getSharedPreferences("onetelemetry_native_crashes", Context.MODE_PRIVATE);
    }

    private ApkSecurityGate.Decision verify(File apk, Set<String> digests) {
        // The installed version is fixed at 1, and candidates must sit in the updates directory.
        return ApkSecurityGate.INSTANCE.verifyCandidateApk(apk, updates, PKG, 1L, digests);
    }

    private static void assertRejected(ApkSecurityGate.Decision decision) {
        // The decision text is the failure message, so a wrong outcome shows what was returned.
        assertTrue(String.valueOf(decision), decision instanceof ApkSecurityGate.Decision.Rejected);
    }

    /** A signed APK in the updates directory, by signer "a" (installed) or "b". */
    private File apk(String name, String pkg, int versionCode, boolean otherSigner, int filler) throws Exception {
        return TestApks.make(new File(updates, name), pkg, versionCode, otherSigner ? "b" : "a", filler);
    }
}
