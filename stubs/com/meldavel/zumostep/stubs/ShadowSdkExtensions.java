// Stand-in: part of the Health Connect stand-in (see FakeHealthConnect and README).
package com.meldavel.zumostep.stubs;

import android.os.Build;
import android.os.ext.SdkExtensions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's build.prop has no build.version.extensions.*, so every level reads 0; with
 * Health Connect installed the emulated device reports {@link FakeHealthConnect}'s level instead.
 */
@Implements(value = SdkExtensions.class, minSdk = Build.VERSION_CODES.R)
public class ShadowSdkExtensions {
    @Implementation
    protected static int getExtensionVersion(int sdk) {
        if (sdk < Build.VERSION_CODES.R) {
            throw new IllegalArgumentException("not a valid extension: " + sdk);
        }
        return sdk == SdkExtensions.AD_SERVICES ? 0 : FakeHealthConnect.extensionLevel();
    }
}
