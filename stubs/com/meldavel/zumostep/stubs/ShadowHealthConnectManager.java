// Stand-in: part of the Health Connect stand-in (see FakeHealthConnect and README).
package com.meldavel.zumostep.stubs;

import android.content.Context;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.os.Build;
import android.os.OutcomeReceiver;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Answers HealthConnectManager.aggregate from {@link FakeHealthConnect}'s records. */
@Implements(value = HealthConnectManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowHealthConnectManager {
    @RealObject private HealthConnectManager realManager;

    @Implementation
    protected <T> void aggregate(
            AggregateRecordsRequest<T> request,
            Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        AggregateRecordsResponse<T> response;
        try {
            // Unlike the real manager, which passes the request to the Health Connect system
            // service, this answers from FakeHealthConnect's in-memory records.
            response = FakeHealthConnect.aggregate(context, request);
        } catch (HealthConnectException e) {
            executor.execute(() -> callback.onError(e));
            return;
        }
        executor.execute(() -> callback.onResult(response));
    }
}
