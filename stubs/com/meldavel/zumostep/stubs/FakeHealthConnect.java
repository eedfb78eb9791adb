// Stand-in: Health Connect, a host program on the device that this machine lacks (see README).
package com.meldavel.zumostep.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.StepsRecord;
import android.os.Process;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * In-memory stand-in for the Android 14+ Health Connect platform service under Robolectric
 * (SDK >= 34). Needs {@link ShadowHealthConnectManager} and {@link ShadowSdkExtensions} active
 * (robolectric.properties {@code shadows=} or {@code @Config(shadows=...)}), then
 * {@link #install()} before the code under test first asks for the service, and
 * {@link #uninstall()} afterwards (the service registration is static for the whole sandbox).
 *
 * <p>Only steps are stored. aggregate(STEPS_COUNT_TOTAL) sums the records that overlap the
 * requested instant range, prorating a record that crosses a range edge by the share of its
 * duration inside the range (as connect-client's own cumulative fallback does), and leaves the
 * metric out when no record overlaps (so the client returns null). Every other
 * IHealthConnectService call fails with UnsupportedOperationException instead of hanging.
 */
public final class FakeHealthConnect {
    public static final String SERVICE = "healthconnect"; // Context.HEALTHCONNECT_SERVICE
    public static final String READ_STEPS = "android.permission.health.READ_STEPS";
    public static final String READ_IN_BACKGROUND =
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND";
    /** Lowest U-extension level at which connect-client 1.1.0 reports background reads available. */
    public static final int DEFAULT_EXTENSION_LEVEL = 13;

    private record Steps(Instant start, Instant end, long count, String origin) {}

    private static final List<Steps> steps = new CopyOnWriteArrayList<>();
    private static volatile boolean installed;
    private static volatile int extensionLevel = DEFAULT_EXTENSION_LEVEL;

    private FakeHealthConnect() {}

    /** Makes getSystemService("healthconnect") return a HealthConnectManager; starts empty. */
    public static void install() {
        steps.clear();
        extensionLevel = DEFAULT_EXTENSION_LEVEL;
        ShadowServiceManager.addBinderService(
                SERVICE, IHealthConnectService.class, unsupportedService());
        installed = true;
    }

    /** Back to a device without Health Connect; forgets all data. */
    public static void uninstall() {
        installed = false;
        steps.clear();
        ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices")
                .remove(SERVICE);
    }

    /** SdkExtensions level the emulated device reports (e.g. 12 makes background reads unavailable). */
    public static void setExtensionLevel(int level) {
        extensionLevel = level;
    }

    static int extensionLevel() {
        return installed ? extensionLevel : 0;
    }

    /** Steps written by another app ({@code dataOrigin}), over [start, end). */
    public static void addSteps(Instant start, Instant end, long count, String dataOrigin) {
        if (!start.isBefore(end)) throw new IllegalArgumentException("start must be before end");
        if (count < 1 || count > 1_000_000) throw new IllegalArgumentException("count out of range");
        steps.add(new Steps(start, end, count, dataOrigin));
    }

    public static void addSteps(Instant start, Instant end, long count) {
        addSteps(start, end, count, "com.example.steptracker");
    }

    /**
     * Stands in for the user's approval in the permission UI. Updates both places Robolectric
     * keeps grants: PackageInfo.requestedPermissionsFlags (read by getGrantedPermissions()) and the
     * Context.checkSelfPermission set (read by the request contract). Throws SecurityException for
     * a permission that was not declared, like the real PackageManager.
     */
    public static void grant(Context context, String... permissions) {
        PackageManager pm = context.getPackageManager();
        for (String p : permissions) {
            pm.grantRuntimePermission(context.getPackageName(), p, Process.myUserHandle());
        }
        shadowOf((Application) context.getApplicationContext()).grantPermissions(permissions);
    }

    /** What the platform's aggregate answers; called by ShadowHealthConnectManager. */
    static <T> AggregateRecordsResponse<T> aggregate(Context context, AggregateRecordsRequest<T> request) {
        if (!(request.getTimeRangeFilter() instanceof TimeInstantRangeFilter range)) {
            throw new HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION,
                    "FakeHealthConnect supports only TimeInstantRangeFilter");
        }
        Set<String> originFilter = new HashSet<>();
        for (DataOrigin origin : request.getDataOriginsFilters()) originFilter.add(origin.getPackageName());

        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (AggregationType<T> type : request.getAggregationTypes()) {
            if (type.getAggregationTypeIdentifier()
                    != StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier()) {
                throw new HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION,
                        "FakeHealthConnect aggregates only StepsRecord.STEPS_COUNT_TOTAL");
            }
            if (!isGranted(context, READ_STEPS)) {
                throw new HealthConnectException(HealthConnectException.ERROR_SECURITY,
                        "Caller doesn't have " + READ_STEPS);
            }
            double total = 0;
            List<String> origins = new ArrayList<>();
            for (Steps s : steps) {
                if (!originFilter.isEmpty() && !originFilter.contains(s.origin())) continue;
                Instant from = range.getStartTime() == null || s.start().isAfter(range.getStartTime())
                        ? s.start() : range.getStartTime();
                Instant to = range.getEndTime() == null || s.end().isBefore(range.getEndTime())
                        ? s.end() : range.getEndTime();
                if (!from.isBefore(to)) continue; // no overlap; the range end is exclusive
                total += s.count() * nanos(from, to) / nanos(s.start(), s.end());
                if (!origins.contains(s.origin())) origins.add(s.origin());
            }
            if (!origins.isEmpty()) {
                results.put(type.getAggregationTypeIdentifier(),
                        new AggregateResult<>(Math.round(total)).setDataOrigins(origins));
            }
        }
        return new AggregateRecordsResponse<>(results);
    }

    /**
     * Same source getGrantedPermissions() reads. (Robolectric's PackageManager.checkPermission
     * reports every permission the app's own package declares as granted, so it can't be used.)
     */
    private static boolean isGranted(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] names = info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(permission)) {
                    return (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static double nanos(Instant a, Instant b) {
        Duration d = Duration.between(a, b);
        return d.getSeconds() * 1e9 + d.getNano();
    }

    /** Binder-side service: anything not shadowed fails loudly rather than never calling back. */
    private static IHealthConnectService unsupportedService() {
        return (IHealthConnectService) Proxy.newProxyInstance(
                IHealthConnectService.class.getClassLoader(),
                new Class<?>[] {IHealthConnectService.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "toString" -> "FakeHealthConnect.unsupportedService";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException(
                            "FakeHealthConnect does not implement IHealthConnectService."
                                    + method.getName());
                });
    }
}
