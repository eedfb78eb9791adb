/*
 * Queries Health Connect on each call to report whether step data can be read, including in the
 * background. inspect checks SDK availability first, then the background-read feature status and
 * the granted permission set, and packs the results into a HealthAccessState. Any failure other
 * than cancellation yields the all-false default state.
 */
package com.meldavel.zumostep

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import java.util.concurrent.CancellationException

object HealthAccess {
    const val backgroundPermission =
        HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND

    val stepsPermission =
        HealthPermission.getReadPermission(StepsRecord::class)

    suspend fun inspect(context: Context): HealthAccessState {
        return try {
            val sdkStatus = HealthConnectClient.getSdkStatus(context)
            // Without an available SDK no client is created, so every flag stays false.
            if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
                HealthAccessState()
            } else {
                val client = HealthConnectClient.getOrCreate(context)
                // Support and grant are recorded separately; canReadBackground needs both to be
                // true.
                val backgroundSupported = client.features.getFeatureStatus(
                    HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
                ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

                val granted = client
                    .permissionController
                    .getGrantedPermissions()

                HealthAccessState(
                    available = true,
                    stepsGranted = stepsPermission in granted,
                    backgroundSupported = backgroundSupported,
                    backgroundGranted = backgroundPermission in granted
                )
            }
        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a default state.
            throw exception
        } catch (_: Exception) {
            // Other errors, such as a failing permission query, collapse to all-false.
            HealthAccessState()
        }
    }
}
