/*
 * Robolectric tests, built on SessionTest, that drive the meter screen into the camera and check
 * what the app stores afterwards. shoot() types a reading, opens the camera, grants location,
 * fixes the fragment's location and feeds a generated black JPEG through deliverShot, then returns
 * once the recognition dialog shows. savedPhoto() waits for the stored value to record its photo
 * and returns the file, and lightIn scans that file's pixels for the drawn stamp. Every check
 * re-reads the stored routes through value().
 */
package kz.welrelin.ordering

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.deliverShot
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kz.welrelin.ordering.fragment.CameraFragment
import kz.welrelin.ordering.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

class CameraTest : SessionTest() {
    /**
     * Both tests read the first stored route and open the meter screen from it, so the routes and
     * dictionaries are loaded before each one.
     */
    @Before
    fun load() {
        session.loadRoutes()
        session.loadDictionaries()
    }

    /**
     * Re-reads the stored routes on every call, so each assertion sees what the app saved after
     * the previous step.
     */
    private fun value() = PreferenceHelper.getRoutesFromPreference(session.app)[0].task_set[0].meteringvalue_set[0]

    /** Types a reading for the first point's value, opens the camera and takes a shot there. */
    private fun shoot(): LoggedInActivity {
        val activity = session.openMeter(0, 0)
        val row = activity.findViewById<RecyclerView>(R.id.rv_meters).row(0)
        row.findViewById<EditText>(R.id.edt_value).setText("1234")
        row.findViewById<ImageButton>(R.id.cv_photo).performClick()
        assertEquals(R.id.camera, activity.destination())
        // The typed reading is already stored before any shot is taken, which is why the
        // photo-button test still finds 1234 afterwards.
        assertEquals("1234", value().value)

        // The shadow application holds the grant before the result is delivered, so a permission
        // check made while handling the result finds it granted.
        shadowOf(session.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(99, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A fixed location makes the stored coordinates predictable: 43.24 and 76.89 are asserted
        // later.
        activity.screen<CameraFragment>().location = Location("gps").apply { latitude = 43.24; longitude = 76.89 }
        // A new TYPE_INT_RGB BufferedImage is all zeros, so the JPEG is a 320 by 200 black frame,
        // and any light pixel in the saved file must have been drawn by the app.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val camera = activity.findViewById<CameraView>(R.id.camera)
        camera.deliverShot(true, jpeg)
        camera.deliverShot(false, jpeg)
        // Polls because the dialog appears only after the shots are handled, and getLatestDialog
        // can be null until then.
        waitFor("the recognition dialog") { ShadowDialog.getLatestDialog()?.findViewById<MaterialButton>(R.id.btn_photo_value)?.isShown == true }
        return activity
    }

    private fun savedPhoto(): File {
        waitFor("the saved photo") { value().is_photo }
        // single() fails if the value records no photo or more than one.
        val name = value().photo_set!!.single().photo_url!!
        // The name is passed as the assertion message, so a mismatch prints the actual name. It
        // must be 9001, an underscore, a day.month.year hour:minute:second stamp, then .jpeg.
        assertTrue(name, name.matches(Regex("""9001_\d\d\.\d\d\.\d{4} \d\d:\d\d:\d\d\.jpeg""")))
        return File(session.app.getExternalFilesDir("Pictures"), name)
    }

    /** Whether the black shot, as saved, holds a light pixel in [rows]. */
    private fun File.lightIn(rows: IntRange) =
        ImageIO.read(this)?.let { image -> rows.any { y -> (0 until image.width).any { x -> image.getRGB(x, y) and 0xff > 128 } } } == true

    /**
     * Native graphics mode makes the app's drawing reach the saved pixels, and the fixed xxhdpi
     * density keeps the stamp's text at the rows checked below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xxhdpi")
    fun shotPrefillsTheDialogAndSavesThePhotoWithItsValueAndStamp() {
        val activity = shoot()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("", dialog.findViewById<EditText>(R.id.edt_value).text.toString())
        dialog.findViewById<EditText>(R.id.edt_value).setText("1250.5")
        dialog.findViewById<MaterialButton>(R.id.btn_photo_value).performClick()

        val photo = savedPhoto()
        // getRGB(...) and 0xff is the blue channel, which is 0 everywhere in the black shot; a
        // value above 128 in rows 20 to 45 means the stamp has been drawn.
        waitFor("the stamp") { photo.lightIn(20..45) }
        // the stamp's first two lines keep apart
        assertFalse(photo.lightIn(64..84))
        assertEquals("1250.5", value().value)
        // A value entered in the dialog is stored as both the reading and the seal number.
        assertEquals("1250.5", value().seal_number)
        assertEquals(76.89, value().longitude, 0.0)
        waitFor("the readings screen") { activity.destination() == R.id.metersFragment }
    }

    @Test
    fun photoButtonSavesWithoutAValueAndFlashSwitches() {
        val activity = shoot()
        val flash = activity.findViewById<ImageView>(R.id.iv_flash)
        flash.performClick()
        assertEquals(Flash.ON, activity.findViewById<CameraView>(R.id.camera).flash)
        // One click turns flash on and sets the icon to the flash-off drawable.
        assertEquals(R.drawable.ic_baseline_flash_off_24, shadowOf(flash.drawable).createdFromResId)

        ShadowDialog.getLatestDialog().findViewById<MaterialButton>(R.id.btn_photo).performClick()
        assertTrue(savedPhoto().exists())
        assertEquals("1234", value().value)
        assertEquals(43.24, value().latitude, 0.0)
    }
}
