/*
 * Runs the app as a screen crawler rather than a check. It finds the one launcher activity in the
 * package and builds it through its full lifecycle. It lets 3 seconds pass, saves a PNG of the
 * window, then watches the activity's queue of started intents and follows the next one it finds.
 * The loop ends when no activity is started within 15 seconds, or after ten screens.
 */
package com.prisavik.studio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the backend stand-in, launches the manifest's launcher
 * activity under Robolectric and, as the host, starts each activity the app starts by itself,
 * letting time pass; each screen reached is written to target/screens/. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        println("backend stand-in: ${AppTestSupport.server.baseUrl}")
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one launcher activity matches the package, so a second
        // launcher entry would stop the run here.
        var intent: Intent? = launcher.setClassName(app, app.packageManager.queryIntentActivities(launcher, 0)
            .single().activityInfo.name)
        // The previous run's screens are wiped, so the folder shows only this run.
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        var count = 0
        while (intent != null && count < 10) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            AppTestSupport.pass(3_000)
            count++
            val file = File(screens, "%02d-%s.png".format(count, type.simpleName))
            screenshot(activity, file)
            println("screen $count: ${type.simpleName} -> $file")
            intent = null
            var waited = 0L
            // Polls in 100 ms steps, so a screen that starts its next activity after a delay is
            // still followed. After 15000 ms the intent stays null and the outer loop ends.
            while (intent == null && waited < 15_000) {
                intent = shadowOf(activity).nextStartedActivity
                AppTestSupport.pass(100)
                waited += 100
            }
        }
    }

    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // A view that has not been laid out has width or height 0, which createBitmap rejects.
        // Coercing to 1 keeps the capture from throwing.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
