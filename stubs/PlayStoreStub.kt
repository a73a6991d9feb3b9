/*
 * Stand-in for the Play Store's install referrer service, which is absent under Robolectric. It
 * registers the package, its GetInstallReferrerService and a binder that hands the real
 * installreferrer client the given referrer string.
 */
package com.melvivia.stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object PlayStoreStub {
    private const val PACKAGE = "com.android.vending"
    private const val SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
    private const val ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
    private const val MIN_VERSION_CODE = 80837300L

    /** Installs the stand-in in [application]'s package manager, handing out [referrer]. */
    fun register(application: Application, referrer: String) {
        val packageManager = shadowOf(application.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            longVersionCode = MIN_VERSION_CODE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        val component = ComponentName(PACKAGE, SERVICE)
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter(ACTION))
        shadowOf(application).setComponentNameAndServiceForBindService(
            component,
            object : IGetInstallReferrerService.Stub() {
                // Only install_referrer is filled, and the request is ignored. The Play Store's
                // service also returns click and install-begin timestamps, which the client reads
                // here as zero.
                override fun c(request: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer) }
            }
        )
    }
}
