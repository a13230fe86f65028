package ru.fenmera.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: launches MainActivity with Robolectric as its Android host, lets it
 * settle and writes what its screen shows to target/screen.png. `mvn test -Dtest=Start` runs it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    @Test fun start() {
        // setup() runs create, start and resume; the one-second idle on the main looper then lets
        // posted work finish before the screen is drawn.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activity ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val view = activity.get().window.decorView
            // The decor view's size follows the qualifiers: 411×891 dp at xxhdpi (3×) gives
            // 1233×2673 px.
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screen))
            // Relative to the working directory, which under mvn is the project directory.
            val png = File("target/screen.png")
            png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MainActivity started; its screen is in ${png.absolutePath}")
        }
    }
}
