package com.meldavel.zumostep

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.meldavel.zumostep.data.FriendsStore
import com.meldavel.zumostep.data.OnlineProfileStore
import com.meldavel.zumostep.stubs.FakeHealthConnect
import kotlinx.coroutines.runBlocking

/**
 * Robolectric keeps one sandbox, and so one DataStore of each file, for all test classes: every
 * test starts from empty stores, an empty Health Connect and a synchronous WorkManager.
 */
internal fun freshApp(): Application {
    val app = ApplicationProvider.getApplicationContext<Application>()
    runBlocking {
        app.dataStore.edit { it.clear() }
        FriendsStore(app).saveFriends(emptyList())
        OnlineProfileStore(app).clearIdentity()
    }
    // No test reaches the code's own addresses: without a stand-in server they point at a closed port.
    for (key in listOf("zumostep.api.url", "zumostep.site.url")) {
        if (System.getProperty(key) == null) System.setProperty(key, "http://127.0.0.1:1/")
    }
    FakeHealthConnect.install()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    return app
}
