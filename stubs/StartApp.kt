/*
 * The device's part for a run of the app on this machine (README, "Run the app"): starts the stub provider and
 * weather servers and the app's fixed outside hosts (HostsServer: demo streams, Open IPTV Test playlist), with the
 * update host on them offering an update signed by the installed app's key (UpdateServer), which the device allows
 * the app to install; saves the provider's playlist and Xtream account as the viewer's connections, launches
 * MainActivity under Robolectric, presses the remote keys given in -Dkeys (e.g. DPAD_RIGHT,ENTER,BACK) and saves the
 * screen as a PNG after each one under target/screens/. Robolectric runs the window's traversals but never draws it,
 * and Compose lays out changed content (a list's new items, with their focus requesters) in the draw pass, so the
 * window is drawn before each frame, as a device draws every frame.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.example.firem3u.AppSetup
import com.example.firem3u.MainActivity
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [PackageArchiveShadow::class])
class StartApp {
    @Test
    fun run() {
        ProviderServer().use { provider ->
            WeatherServer().use { weather ->
                UpdateServer("updates.example", PackageArchiveShadow.apk("app"), versionCode = 40).use {
                    System.setProperty("firem3u.weather.url", weather.baseUrl)
                    val app = RuntimeEnvironment.getApplication()
                    PackageArchiveShadow.registerInstalledSigner(app)
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    val setup = AppSetup {
                        saveConnection(IptvConnection("stub-m3u", "Stub playlist", ConnectionType.M3U, url = provider.url("provider/playlist.m3u")))
                        saveConnection(IptvConnection("stub-xtream", "Stub Xtream", ConnectionType.XTREAM, url = provider.baseUrl, username = "alice", password = "s3cret pass"))
                    }
                    setup.apply(org.junit.runners.model.Statement::class.java.cast(object : org.junit.runners.model.Statement() {
                        override fun evaluate() = launch()
                    }), org.junit.runner.Description.EMPTY).evaluate()
                }
            }
        }
    }

    private fun launch() {
        // A TV has no touch screen: focus moves with the remote from the start.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        decor.viewTreeObserver.addOnPreDrawListener { draw(decor); true }
        val out = File("target/screens").apply { deleteRecursively(); mkdirs() }
        val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        settle()
        save(activity, File(out, "00-start.png"))
        keys.forEachIndexed { index, name ->
            val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key $name" }
            val now = SystemClock.uptimeMillis()
            activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
            settle()
            save(activity, File(out, "%02d-%s.png".format(index + 1, name)))
        }
    }

    // Lets the main looper run frames while loads finish on their own threads.
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    private fun save(activity: MainActivity, file: File) {
        val bitmap = draw(activity.window.decorView)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path}")
    }

    private fun draw(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
