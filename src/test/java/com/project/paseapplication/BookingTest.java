/*
 * Robolectric tests that drive the login, search, field-list and confirm screens against a local
 * server started through Support, using Support.waitFor to wait for Ion's asynchronous replies.
 * Tests mark fields as taken by booking straight through Support.post. Each test uses its own day,
 * so bookings left by other tests cannot change its result. Customer ids are read through
 * PreferenceManager, the same store that MainActivity writes.
 */
package com.project.paseapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.project.paseapplication.assets.DateCovert;
import com.project.paseapplication.assets.JsonGetField;
import com.project.paseapplication.assets.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Log in, search, list the free fields, book one. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    @Before
    public void setUp() throws Exception {
        // Tests that stop the server restart it in a finally block, so the next test finds it
        // running.
        Support.startServer();
    }

    private MainActivity login(String username, String password) {
        // setupActivity runs create, start and resume, so onCreate's check of the stored id has
        // already happened by the time the fields are filled.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // performClick runs login() at once, but the reply arrives later, so callers must wait
        // before they assert.
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    private int storedCustomerID() {
        // A new PreferenceManager reads the same store that MainActivity wrote, so it sees the id
        // the login saved.
        return new PreferenceManager(RuntimeEnvironment.getApplication()).getCustomerID();
    }

    @Test
    public void logInOpensHomeAndStoresCustomer() throws Exception {
        final MainActivity activity = login("somsri", "pass5678");
        // peekNextStartedActivity looks without consuming, so getNextStartedActivity below still
        // finds the intent.
        Support.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The login reply for this account is expected to carry customer id 2, and the test checks
        // that it reached preferences.
        assertEquals(2, storedCustomerID());
    }

    @Test
    public void logInRefusesWrongPasswordAndEmptyFields() throws Exception {
        MainActivity activity = login("somchai", "wrong");
        Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast());
        // A refused login leaves the stored id at 0, so the next launch still shows the form.
        assertEquals(0, storedCustomerID());

        ((EditText) activity.findViewById(R.id.password)).setText("");
        // The username is still filled in, so only the password check fails. This confirms the
        // checks stop at the first empty field.
        activity.findViewById(R.id.btnLogin).performClick();
        assertNotNull(((EditText) activity.findViewById(R.id.password)).getError());
        assertNull(((EditText) activity.findViewById(R.id.username)).getError());
    }

    @Test
    public void homeSearchSendsDateTimeAndHours() throws Exception {
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        Spinner time = activity.findViewById(R.id.timeSpinner);
        Spinner hour = activity.findViewById(R.id.hourSpinner);
        activity.findViewById(R.id.dateBooking).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 2 comes back as 03 in the date extra.
        picker.updateDate(2027, 2, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 3 of the start-time spinner is the 18:00 start asserted below.
        time.setSelection(3);
        // The hour spinner is rebuilt after the start time changes, so the test waits for the new
        // count. Position 3 gives 8 entries and position 7 gives 4: each later start offers one
        // hour fewer.
        Support.waitFor(() -> hour.getCount() == 8);
        // Position 1 of the rebuilt hour list is "2", which is sent as the hour extra.
        hour.setSelection(1);
        activity.findViewById(R.id.btnSearch).performClick();

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectFieldActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("2027-03-01", search.getStringExtra("date"));
        assertEquals("18:00", search.getStringExtra("time"));
        assertEquals("2", search.getStringExtra("hour"));
    }

    @Test
    public void homeNeedsDateAndRebuildsHoursForStartTime() throws Exception {
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        Spinner hour = activity.findViewById(R.id.hourSpinner);
        ((Spinner) activity.findViewById(R.id.timeSpinner)).setSelection(7);
        // After choosing position 7, waiting for a count of 4 makes sure the entries read below
        // come from the rebuilt list and not the old one.
        Support.waitFor(() -> hour.getCount() == 4);
        assertEquals("1", hour.getItemAtPosition(0));
        assertEquals("4", hour.getItemAtPosition(3));

        // With no date picked, the search shows a toast and starts nothing.
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals("กรุณาเลือกวันที่จอง", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds the intent with the same three extras that HomeActivity's search sends. setup runs
     * through resume, which starts the load.
     */
    private SelectFieldActivity search(String date, String time, String hour) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFieldActivity.class)
                .putExtra("date", date).putExtra("time", time).putExtra("hour", hour);
        return Robolectric.buildActivity(SelectFieldActivity.class, intent).setup().get();
    }

    /** The names that the field list shows once the server has answered. */
    private List<String> fieldsShown(SelectFieldActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.listview);
        View notFound = activity.findViewById(R.id.txt_not_found);
        // Either outcome ends the wait: an adapter being set, or the not-found text becoming
        // visible.
        Support.waitFor(() -> list.getAdapter() != null || notFound.getVisibility() == View.VISIBLE);
        List<String> names = new ArrayList<>();
        // The loop checks for a null adapter, so an empty reply that never set one gives an empty
        // list instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((JsonGetField) list.getAdapter().getItem(i)).getFieldName());
        }
        return names;
    }

    private void bookDirectly(String fieldID, String start, String end) throws Exception {
        // Every direct booking lasts one hour at 500 for customer 2. The dates use the Thai month
        // form that DateCovert produces.
        Support.post("add_booking.php", "field_id", fieldID, "field_price", "500", "date_start", start,
                "date_end", end, "hour", "1", "customer_id", "2");
    }

    @Test
    public void listShowsExactlyTheFreeFields() throws Exception {
        // The search window runs from 18:00 for 2 hours, to 20:00. Field 1, taken from 19:00,
        // overlaps it. Field 2 starts exactly when the window ends and stays free, so a booking
        // that only touches the window's end is not a clash.
        bookDirectly("1", "02 มี.ค 2570 19:00 น.", "02 มี.ค 2570 20:00 น.");
        bookDirectly("2", "02 มี.ค 2570 20:00 น.", "02 มี.ค 2570 21:00 น.");

        assertEquals(List.of("สนาม 2", "สนาม 3"), fieldsShown(search("2027-03-02", "18:00", "2")));
    }

    @Test
    public void listShowsNotFoundWhenNoFieldIsFree() throws Exception {
        // All three fields are taken for the exact searched hour, so nothing is free.
        for (String field : new String[] {"1", "2", "3"}) {
            bookDirectly(field, "03 มี.ค 2570 18:00 น.", "03 มี.ค 2570 19:00 น.");
        }
        SelectFieldActivity activity = search("2027-03-03", "18:00", "1");

        assertEquals(List.of(), fieldsShown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_not_found).getVisibility());
    }

    @Test
    public void listIsLoadedAfreshOnEachResume() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFieldActivity.class)
                .putExtra("date", "2027-03-08").putExtra("time", "18:00").putExtra("hour", "1");
        ActivityController<SelectFieldActivity> controller =
                Robolectric.buildActivity(SelectFieldActivity.class, intent).create().start().resume();
        controller.pause().resume().visible(); // two loads in flight
        // The sleep lets both replies arrive. The list must still show each field once, not twice
        // from the two overlapping loads.
        Thread.sleep(1000);
        assertEquals(List.of("สนาม 1", "สนาม 2", "สนาม 3"), fieldsShown(controller.get()));

        for (String field : new String[] {"1", "2", "3"}) {
            bookDirectly(field, "08 มี.ค 2570 18:00 น.", "08 มี.ค 2570 19:00 น.");
        }
        controller.pause().resume(); // back from the confirm screen, before the reply
        ListView list = controller.get().findViewById(R.id.listview);
        // Before the new reply arrives, the ListView's count must still match its adapter, meaning
        // the data did not change under the adapter in use.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        View notFound = controller.get().findViewById(R.id.txt_not_found);
        // Once the reload shows the not-found text, all three fields are booked and the list must
        // be empty.
        Support.waitFor(() -> notFound.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getCount());
    }

    @Test
    public void listTellsOfAnUnreachableServer() throws Exception {
        // With the server down, the search's load fails and a toast appears instead of a list.
        Support.stopServer();
        try {
            search("2027-03-04", "18:00", "1");
            Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("การเชื่อมต่อมีปัญหา", ShadowToast.getTextOfLatestToast());
        } finally {
            Support.startServer();
        }
    }

    @Test
    public void confirmBooksTheFieldForTheWindow() throws Exception {
        // A stored customer id is set before the flow, as it would be after a login.
        new PreferenceManager(RuntimeEnvironment.getApplication()).setCustomerID(1);
        // A 2-hour window starting at 23:00 runs past midnight into the next day.
        SelectFieldActivity select = search("2027-03-05", "23:00", "2");
        fieldsShown(select);
        ListView list = select.findViewById(R.id.listview);
        // Position 1 is the second field in the list, the one checked by name below.
        list.performItemClick(null, 1, 1);
        Intent confirm = shadowOf(select).getNextStartedActivity();
        ConfirmFieldActivity activity = Robolectric.buildActivity(ConfirmFieldActivity.class, confirm).setup().get();
        assertEquals("สนาม 2", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        // A total of 1200 for 2 hours means this field costs 600 an hour.
        assertEquals("ราคารวม : 1200 บาท", ((TextView) activity.findViewById(R.id.sum)).getText().toString());

        confirmBooking(activity);
        Support.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The booked window ran past midnight, so field 2 must be missing from a 1-hour search at
        // 00:00 the next day.
        assertEquals(List.of("สนาม 1", "สนาม 3"), fieldsShown(search("2027-03-06", "00:00", "1")));
    }

    private void confirmBooking(ConfirmFieldActivity activity) {
        // Taps the book button, then confirms the dialog it opens.
        activity.findViewById(R.id.btnBooking).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void confirmTellsWhenBookingFails() throws Exception {
        // Field 3 is already taken for this exact hour, so the confirm screen's booking gets a
        // failure reply.
        bookDirectly("3", "09 มี.ค 2570 18:00 น.", "09 มี.ค 2570 19:00 น.");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmFieldActivity.class)
                .putExtra("fieldID", 3).putExtra("fieldPrice", 900).putExtra("hour", "1")
                .putExtra("dateStart", "09 มี.ค 2570 18:00 น.").putExtra("dateEnd", "09 มี.ค 2570 19:00 น.");
        ConfirmFieldActivity activity = Robolectric.buildActivity(ConfirmFieldActivity.class, intent).setup().get();
        confirmBooking(activity);
        Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ทำรายการไม่สำเร็จ", ShadowToast.getTextOfLatestToast());

        // Once the server is stopped, the same failure toast must appear again. The count of 2
        // proves a second toast was shown.
        Support.stopServer();
        try {
            confirmBooking(activity);
            Support.waitFor(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("ทำรายการไม่สำเร็จ", ShadowToast.getTextOfLatestToast());
        } finally {
            Support.startServer();
        }
    }

    @Test
    public void dateCovertGivesThaiMonthAndBuddhistYear() {
        // The converter turns year-month-day hour:minute into the day, the abbreviated Thai month
        // and the year plus 543 (2027 becomes 2570), followed by the time.
        assertEquals("06 มี.ค 2570 01:00 น.", new DateCovert().getDateCovert("2027-03-06 01:00"));
    }
}
