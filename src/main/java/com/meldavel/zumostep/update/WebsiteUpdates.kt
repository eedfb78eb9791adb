package com.meldavel.zumostep.update

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.meldavel.zumostep.BuildConfig
import com.meldavel.zumostep.R
import com.meldavel.zumostep.ZumoStepSharing
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal data class PublishedUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String
)

/**
 * The banner and Settings' check share [newer]. The site root ends with a slash; the system
 * property zumostep.site.url points it at another server.
 */
internal object WebsiteUpdates {
    private val siteUrl: String
        get() = System.getProperty("zumostep.site.url") ?: ZumoStepSharing.URL

    var newer by mutableStateOf<PublishedUpdate?>(null)

    /**
     * Null when a newer version was found, otherwise the string id Settings shows. A failed check
     * hides the banner; an unchanged manifest leaves it as it is.
     */
    suspend fun check(): Int? {
        var messageResId: Int? = null
        newer = try {
            val update = withContext(Dispatchers.IO) {
                val json = JSONObject(URL(siteUrl + "update.json").readText())
                PublishedUpdate(
                    json.getInt("version_code"),
                    json.getString("version_name"),
                    json.getString("apk_url"),
                    json.getString("sha256")
                )
            }
            if (update.versionCode > BuildConfig.VERSION_CODE) {
                update
            } else {
                messageResId = R.string.update_check_current
                null
            }
        } catch (_: JSONException) {
            messageResId = R.string.update_check_manifest_error
            null
        } catch (_: IOException) {
            messageResId = R.string.update_check_network_error
            null
        }
        return messageResId
    }

    /**
     * Downloads into the cache folder that R.xml.update_file_paths shares; returns the file only
     * when its SHA-256 matches the manifest.
     */
    suspend fun download(context: Context, update: PublishedUpdate): File? = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "updates/zumostep-${update.versionCode}.apk")
        file.parentFile?.mkdirs()
        URL(update.apkUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
            .joinToString("") { "%02x".format(it) }
        file.takeIf { digest.equals(update.sha256, ignoreCase = true) }
    }
}
