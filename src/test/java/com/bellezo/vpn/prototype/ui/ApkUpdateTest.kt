/*
 * Drives ApkUpdate through real downloads from UpdateFeedStub feeds that publish the temp apk. A
 * feed at version 7 is fetched, verified against the apk's digest, written to update.apk in
 * cacheDir and handed to the installer as a content URI. A feed at 6 is up to date, a changed file
 * fails and leaves no copy, and bad feed addresses are unavailable. Every feed is recorded so that
 * the After method stops it even when an assertion fails, and the temp apk is deleted there too.
 */
package com.bellezo.vpn.prototype.ui

import android.content.Intent
import android.provider.Settings
import com.bellezo.vpn.prototype.core.ApkDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateFeedStub
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = File.createTempFile("feed", ".apk").apply { writeBytes(Random.nextBytes(150_000)) }
    private val feeds = mutableListOf<UpdateFeedStub>()

    private fun feed(versionCode: Int) = UpdateFeedStub(apk, versionCode, "0.1.$versionCode").also { it.trustIt(); feeds += it }

    @After
    fun stop() { feeds.forEach { it.stop() }; apk.delete() }

    @Test
    fun newerFeedDownloadsVerifiedApkAndHandsItToTheInstaller() {
        val ready = ApkUpdate.fetch(app, feed(7).manifestUrl) as ApkUpdate.Result.Ready
        assertEquals(7, ready.manifest.versionCode)
        assertEquals(File(app.cacheDir, "update.apk"), ready.apk)
        assertEquals(ApkDigest.of(apk), ApkDigest.of(ready.apk))

        // The installer intent must carry the file as a content URI under the app's FileProvider
        // authority, with read permission granted and the Android package archive type.
        assertTrue(ApkUpdate.launchInstaller(app, ready.apk))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.bellezo.vpn.prototype.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun sameVersionIsUpToDate() {
        assertEquals(ApkUpdate.Result.UpToDate, ApkUpdate.fetch(app, feed(6).manifestUrl))
    }

    @Test
    fun digestMismatchFailsAndLeavesNoFile() {
        // The manifest comes from a feed made before the file is overwritten with 1,000 other
        // bytes, so the downloaded content no longer matches the manifest's sha256 and fetch must
        // return Failed.
        val url = feed(7).manifestUrl
        apk.writeBytes(Random.nextBytes(1000))
        assertTrue(ApkUpdate.fetch(app, url) is ApkUpdate.Result.Failed)
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    @Test
    fun blankUnreachableOrMalformedFeedIsUnavailable() {
        val f = feed(7)
        // Blank text, a port nothing listens on, the feed's app.apk path in place of its manifest,
        // and the manifest over plain http must all give Unavailable rather than Failed or Ready.
        for (url in listOf(" ", "https://127.0.0.1:1/manifest.json", "${f.baseUrl}/app.apk",
            f.manifestUrl.replace("https://", "http://"))) {
            assertTrue(url, ApkUpdate.fetch(app, url) is ApkUpdate.Result.Unavailable)
        }
    }

    @Test
    fun installPermissionAsTheHostAnswers() {
        // canInstallPackages follows the package manager's answer both ways; the settings intent
        // names this package in a package: URI.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(ApkUpdate.canInstallPackages(app))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(ApkUpdate.canInstallPackages(app))
        assertTrue(ApkUpdate.openInstallPermissionSettings(app))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.bellezo.vpn.prototype", intent.dataString)
    }
}
