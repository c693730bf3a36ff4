/*
 * The start: the stub server on localhost, then the app under Robolectric, its Android host here.
 * Robolectric creates App from the manifest and launches the manifest's launcher activity, as a
 * device would; this prints the screen's visible texts and saves a PNG of it (screen.png, or the
 * path in the system property "start.png").
 */
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStub
import stubs.StubServer
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        AndroidKeyStoreStub.install()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Idling the main looper runs work the activity posted during setup, so the texts and the
        // picture show the settled screen.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("Screen: ${activity.title}")
        printTexts(root)
        // The decor view has its size only because setup() made the activity visible and laid it
        // out; a width or height of 0 would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png", "screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private fun printTexts(view: View) {
        // Hidden views are skipped together with all their children.
        if (!view.isShown) return
        if (view is TextView) {
            // An empty field falls back to its hint in parentheses, so a blank field with the hint
            // "Passwort" prints "(Passwort)".
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.let { "($it)" }.orEmpty() }
            if (text.isNotEmpty()) println("  $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

fun main() {
    val server = StubServer()
    server.start(System.getProperty("stub.port", "0").toInt())
    // The base URL is set before runClasses, so it is already there when Robolectric creates the
    // app.
    System.setProperty("messenger.api_base_url", server.url)
    println("Stub server on ${server.url}")
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // The server is shut down before exitProcess, which would otherwise end the process without
    // stopping it.
    server.shutdown()
    // The exit code is 0 only when the run succeeded and 1 otherwise, so scripts can check the
    // result.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
