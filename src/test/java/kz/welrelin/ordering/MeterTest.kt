/*
 * Robolectric tests of the meter reading screen on the session's stored routes and dictionaries.
 * Helpers re-read the first stored route, rewrite it through changeRoutePreference, and press
 * Save, then idle before stored values are checked. The tests cover how rows show, the reading
 * input filter, the status and check rules applied on save, rebinding a recycled row, the outcome
 * that other task types require, the lock on points the server accepted, and the customer card,
 * meter details and photo dialogs.
 */
package kz.welrelin.ordering

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import java.io.File
import kz.welrelin.ordering.adapter.MeterItemHolder
import kz.welrelin.ordering.adapter.MetersAdapter
import kz.welrelin.ordering.fragment.MeterFragment
import kz.welrelin.ordering.model.MeteringValuePhoto
import kz.welrelin.ordering.model.Routes
import kz.welrelin.ordering.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class MeterTest : SessionTest() {
    @Before
    fun load() {
        session.loadRoutes()
        session.loadDictionaries()
    }

    private fun LoggedInActivity.meterRow(position: Int) = findViewById<RecyclerView>(R.id.rv_meters).row(position)

    private fun View.edit(id: Int) = findViewById<EditText>(id)

    /**
     * Re-reads the first route on every call; the default task index is 0, and stored(1) reads the
     * second task.
     */
    private fun stored(task: Int = 0) = PreferenceHelper.getRoutesFromPreference(session.app)[0].task_set[task]

    /**
     * Reads the first route, applies the change and writes it back. A screen that is already open
     * does not see the change, so the tests reopen it afterwards.
     */
    private fun changeStored(change: (Routes) -> Unit) =
        PreferenceHelper.changeRoutePreference(PreferenceHelper.getRoutesFromPreference(session.app)[0].also(change), session.app)

    /**
     * idle() lets work posted by the click finish, so the stored route reflects the save.
     */
    private fun LoggedInActivity.save() {
        findViewById<Button>(R.id.btn_save).performClick()
        idle()
    }

    /**
     * The cast fails if the latest alert is not an android.app.AlertDialog.
     */
    private fun latestAlert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)

    @Test
    fun valuesShowWithTheirPreviousReadingAndDictionaries() {
        val activity = session.openMeter(0, 1)
        // The second point shows two values.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rv_meters).adapter!!.itemCount)
        val row = activity.meterRow(0)
        assertEquals("Серийный №SN-1002", row.findViewById<TextView>(R.id.tv_meter_device_id).text.toString())
        assertEquals("Предыдущее значение: 5400.5", row.findViewById<TextView>(R.id.tv_meter_prev_value).text.toString())
        assertEquals(4, row.findViewById<Spinner>(R.id.spinner_ts).adapter.count)
        assertEquals(3, row.findViewById<LinearLayout>(R.id.checkBoxLayout).childCount)
        assertEquals(View.VISIBLE, row.findViewById<LinearLayout>(R.id.cv_value).visibility)
    }

    @Test
    fun valueInputKeepsOneDotAddsItAfterTheBitDepthAndFourDecimals() {
        val input = session.openMeter(0, 0).meterRow(0).edit(R.id.edt_value)
        // Clears the field, then appends one character at a time, so the input rules see each
        // keystroke the way typing produces it rather than one pasted text.
        fun type(text: String): String {
            input.setText("")
            text.forEach { input.text.append(it) }
            return input.text.toString()
        }
        // A second dot is dropped: 12..5 becomes 12.5.
        assertEquals("12.5", type("12..5"))
        // Digits past four decimals are dropped: 1.23456 becomes 1.2345.
        assertEquals("1.2345", type("1.23456"))
        // This meter's bit depth is 6, as the details test shows. After 123456 a dot is added,
        // 7891 fills the four decimals, and the last 2 is dropped.
        assertEquals("123456.7891", type("12345678912"))
        // The dot is added as soon as the sixth integer digit is typed.
        assertEquals("123456.", type("123456"))
        // a dot typed into an empty reading and deleted again
        assertEquals("", type(".").let { input.text.clear(); input.text.toString() })
    }

    @Test
    fun savingAReadingWithinTheNormCompletesThePoint() {
        val activity = session.openMeter(0, 0)
        // Setting the fragment's location directly gives the save known coordinates.
        activity.screen<MeterFragment>().location = Location("gps").apply { latitude = 43.24; longitude = 76.89 }
        activity.meterRow(0).edit(R.id.edt_value).setText("1250")
        activity.save()
        val task = stored()
        assertEquals("1250", task.meteringvalue_set[0].value)
        assertEquals(4, task.meteringvalue_set[0].status)
        assertEquals(43.24, task.meteringvalue_set[0].latitude, 0.0)
        assertEquals(listOf(2), task.meteringvalue_set[0].meteringvalueviolation_set.map { it.violation })
        assertEquals("Завершено", task.building.meteringpoint_set[0].status_name)
        // Saving stamps the point with a change time that starts with the Изменено prefix.
        assertTrue(task.building.meteringpoint_set[0].updatedLocal!!.startsWith("Изменено: "))
        // A successful save returns to the points list.
        assertEquals(R.id.meteringPointsFragment, activity.destination())
    }

    @Test
    fun saveStoresEveryValueOfAPointLongerThanTheScreen() {
        // Copies the third stored value under id 9010, so the second point gets a third value.
        changeStored { it.task_set[0].meteringvalue_set += it.task_set[0].meteringvalue_set[2].copy(id = 9010) }
        val activity = session.openMeter(0, 1)
        val list = activity.findViewById<RecyclerView>(R.id.rv_meters)
        listOf("5500", "2150", "2150").forEachIndexed { i, value ->
            (list.findViewHolderForAdapterPosition(i) as MeterItemHolder).edt_value.setText(value)
        }
        activity.save()
        // Each of the three values is stored, not only the first rows that were bound.
        assertEquals(listOf("5500", "2150", "2150"), stored().meteringvalue_set.filter { it.metering_point == 7002 }.map { it.value })
    }

    @Test
    fun readingRulesForTaskTypeOne() {
        // var, because the screen is reopened below after the stored route changes.
        var activity = session.openMeter(0, 0)
        var row = activity.meterRow(0)
        // below the previous reading, without a photo: the check dialog, nothing stored
        row.edit(R.id.edt_value).setText("1150")
        activity.save()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_get))
        assertEquals("", stored().meteringvalue_set[0].value)
        // no reading and no typical situation: the typical dialog, nothing stored
        ShadowDialog.reset()
        row.edit(R.id.edt_value).setText("")
        activity.save()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The value keeps status 1 when nothing can be stored.
        assertEquals(1, stored().meteringvalue_set[0].status)
        // no reading with a typical situation: stored, to be checked
        row.findViewById<Spinner>(R.id.spinner_ts).setSelection(1)
        activity.save()
        assertEquals("Нет доступа", stored().meteringvalue_set[0].typical_situation)
        assertTrue(stored().meteringvalue_set[0].check_needed)

        // past the norm on a value with a photo: stored with status 2, to be checked
        changeStored { it.task_set[0].meteringvalue_set[1].is_photo = true }
        activity = session.openMeter(0, 1)
        activity.meterRow(0).edit(R.id.edt_value).setText("6000")
        activity.meterRow(1).edit(R.id.edt_value).setText("2150")
        // The first value goes past the norm and has a photo; the second is an ordinary reading.
        activity.save()
        assertEquals(2, stored().meteringvalue_set[1].status)
        assertTrue(stored().meteringvalue_set[1].check_needed)
        assertEquals(4, stored().meteringvalue_set[2].status)
        // the later value does not hide the one to be checked
        assertEquals("Требуется проверка", stored().building.meteringpoint_set[1].status_name)
    }

    @Test
    fun aRecycledRowShowsOnlyItsNewValue() {
        // The second point's first value gets coordinates, and the next value gets bit depth 8, so
        // that stale output from the first can be spotted.
        changeStored { route ->
            route.task_set[0].meteringvalue_set[1].apply { latitude = 43.24; longitude = 76.89 }
            route.task_set[0].meteringvalue_set[2].meter.meter_model!!.bit_depth = 8
        }
        val list = session.openMeter(0, 1).findViewById<RecyclerView>(R.id.rv_meters)
        val holder = list.findViewHolderForAdapterPosition(0) as MeterItemHolder
        (list.adapter as MetersAdapter).bindViewHolder(holder, 1)
        // The coordinates of the previous item must not stay, and the checkboxes must be replaced
        // rather than added, so there are still 3, not 6.
        assertEquals("", holder.tv_geoposition.text.toString())
        assertEquals(3, holder.ll_checkbox.childCount)
        holder.edt_value.setText("")
        "123456".forEach { holder.edt_value.text.append(it) }
        assertEquals("123456", holder.edt_value.text.toString())
    }

    @Test
    fun otherTaskTypesNeedAnOutcome() {
        // The assertions read stored(1), so this screen shows the second task.
        val activity = session.openMeter(1, 0)
        val row = activity.meterRow(0)
        // For this task type the violation card is shown, and saving requires a choice.
        assertEquals(View.VISIBLE, row.findViewById<LinearLayout>(R.id.cv_violation).visibility)
        activity.save()
        // Saving without checking an outcome shows the alert, and the value keeps status 1.
        assertTrue(latestAlert().message.startsWith("Укажите Выполнено или Нет нарушений"))
        assertEquals(1, stored(1).meteringvalue_set[0].status)

        (row.findViewById<LinearLayout>(R.id.checkBoxLayout).getChildAt(0) as CheckBox).isChecked = true
        activity.save()
        assertEquals(2, stored(1).meteringvalue_set[0].status)
        assertEquals(listOf(1), stored(1).meteringvalue_set[0].meteringvalueviolation_set.map { it.violation })
    }

    @Test
    fun pointAcceptedByTheServerIsLocked() {
        // server_result set to true on the first point makes the save show an alert and store
        // nothing.
        changeStored { it.task_set[0].building.meteringpoint_set[0].server_result = true }
        val activity = session.openMeter(0, 0)
        activity.meterRow(0).edit(R.id.edt_value).setText("1250")
        activity.save()
        assertTrue(latestAlert().message.startsWith("Данные уже отправлены на сервер"))
        assertEquals("", stored().meteringvalue_set[0].value)
    }

    @Test
    fun customerCardShowsTheContractAndCallsOnceAllowed() {
        val activity = session.openMeter(0, 0)
        activity.findViewById<LinearLayout>(R.id.ll_user).performClick()
        // idle() lets the dialog fragment's transaction commit before it is looked up.
        idle()
        // The customer card sits in the nav host's child fragment manager, not in the activity's.
        val card = (activity.navHost().childFragmentManager.findFragmentByTag("OwnerDialogFragment") as DialogFragment).requireView()
        assertEquals("Иванов Иван", card.findViewById<TextView>(R.id.tv_owner_name).text.toString())
        assertEquals("Договор 12/2026", card.findViewById<TextView>(R.id.tv_owner_account).text.toString())
        assertEquals("Физическое лицо", card.findViewById<TextView>(R.id.tv_owner_type).text.toString())

        card.findViewById<MaterialCardView>(R.id.cv_call).performClick()
        // The first tap only asks for CALL_PHONE, with request code 42.
        assertEquals(42, shadowOf(activity).lastRequestedPermission.requestCode)
        // Consumes whatever intent was started before, so the next read returns only the call.
        shadowOf(activity).nextStartedActivity
        shadowOf(session.app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Delivering the granted result with the same code 42 places the call.
        activity.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+77010000012", call.data.toString())
    }

    @Test
    fun meterDetailsShowTheMeterAndItsLists() {
        val activity = session.openMeter(0, 0)
        activity.meterRow(0).findViewById<LinearLayout>(R.id.ll_meter_data).performClick()
        idle()
        // Meter details are added to the activity's own fragment manager.
        val details = (activity.supportFragmentManager.findFragmentByTag("MeterDataFragment") as DialogFragment).requireView()
        assertEquals("SN-1001", details.findViewById<TextView>(R.id.tv_meter_serial_number).text.toString())
        assertEquals("Меркурий 201", details.findViewById<TextView>(R.id.tv_meter_manufacturer).text.toString())
        assertEquals("6", details.findViewById<TextView>(R.id.tv_bit_depth).text.toString())
        assertEquals("Электроэнергия", details.findViewById<TextView>(R.id.tv_point_type).text.toString())
        // The meter has two previous readings and one violation.
        assertEquals(2, details.findViewById<RecyclerView>(R.id.rvPreviousValues).adapter!!.itemCount)
        assertEquals(1, details.findViewById<RecyclerView>(R.id.rvMeteringValueViolation).adapter!!.itemCount)
    }

    @Test
    fun photoTapShowsItAndLongPressDeletesIt() {
        val pictures = session.app.getExternalFilesDir("Pictures")
        // Two one-byte files are written to the external Pictures directory, so the test can check
        // that deletion removes one of them from disk.
        val files = listOf("9002_a.jpeg", "9002_b.jpeg").map { File(pictures, it).apply { writeBytes(byteArrayOf(1)) } }
        changeStored { route ->
            route.task_set[0].meteringvalue_set[1].photo_set = files.map { MeteringValuePhoto(0, it.name) }
            // The next value gets one photo with no file, which the deletion must leave alone.
            route.task_set[0].meteringvalue_set[2].photo_set = listOf(MeteringValuePhoto(0, "9003_a.jpeg"))
        }
        // the point's second value is bound after the first
        val photos = session.openMeter(0, 1).meterRow(0).findViewById<RecyclerView>(R.id.rv_photos)
        val first = photos.row(0)
        // Each photo row is a TextView that shows the file name.
        assertEquals("9002_a.jpeg", (first as TextView).text.toString())
        first.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.my_photo).drawable)

        first.performLongClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Only the pressed photo is removed, from disk and from its value; the other value's list
        // stays as it was.
        assertFalse(files[0].exists())
        assertEquals(listOf("9002_b.jpeg"), stored().meteringvalue_set[1].photo_set!!.map { it.photo_url })
        assertEquals(listOf("9003_a.jpeg"), stored().meteringvalue_set[2].photo_set!!.map { it.photo_url })
    }
}
