/*
 * The start command's host: under Robolectric, starts the stand-ins (Host), launches the activity
 * that the manifest names as the launcher, and writes a screenshot of the first screen to
 * target/start-screen.png; then signs the demo account in through that screen and prints the lines
 * that the app loaded from the stand-in. Run it as README says; the default test run leaves it out.
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.bellezo.vpn.prototype.R
import com.bellezo.vpn.prototype.core.RegionNames
import com.bellezo.vpn.prototype.ui.AppState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val api = Host.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${type.simpleName} started against ${api.baseUrl}; screenshot: ${out.absolutePath}")

        activity.findViewById<EditText>(R.id.loginEmail).setText("demo@example.com")
        activity.findViewById<EditText>(R.id.loginPassword).setText("correct horse 7")
        activity.findViewById<Button>(R.id.loginSubmit).performClick()
        val end = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println("signed in: ${AppState.loggedIn}; lines: ${AppState.subscriptions.map { RegionNames.label(it.region) }}")
    }
}
