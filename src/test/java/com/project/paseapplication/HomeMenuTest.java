/*
 * Robolectric tests of the screens opened from HomeActivity's menu: booking management, the status
 * page and logout. Each test uses its own customer id (21, 22, 23) so that bookings do not mix. It
 * stores that id with PreferenceManager, books through Support.post, taps the Home entry, and then
 * builds the started activity from the captured intent.
 */
package com.project.paseapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.project.paseapplication.assets.Http;
import com.project.paseapplication.assets.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** From Home's menu: manage (cancel) bookings, their status, log out. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    private PreferenceManager pm;

    @Before
    public void setUp() throws Exception {
        Support.startServer();
        pm = new PreferenceManager(RuntimeEnvironment.getApplication());
    }

    /** Taps a Home menu entry and returns the screen that it starts. */
    private Intent fromHome(int entry) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(entry).performClick();
        // getNextStartedActivity consumes the intent, so each call sees only the screen its own
        // tap started.
        return shadowOf(home).getNextStartedActivity();
    }

    private void book(String customerID, String day) throws Exception {
        // All bookings here are on field 3 at 900 for one hour starting 18:00, on the given day of
        // May.
        Support.post("add_booking.php", "field_id", "3", "field_price", "900", "date_start", day + " พ.ค 2570 18:00 น.",
                "date_end", day + " พ.ค 2570 19:00 น.", "hour", "1", "customer_id", customerID);
    }

    @Test
    public void manageCancelsBookings() throws Exception {
        pm.setCustomerID(21);
        book("21", "01");
        book("21", "02");
        Intent manage = fromHome(R.id.btnBooking);
        assertEquals(ManageBookingActivity.class.getName(), manage.getComponent().getClassName());
        ManageBookingActivity activity = Robolectric.buildActivity(ManageBookingActivity.class, manage).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        View notFound = activity.findViewById(R.id.txt_not_found);
        // The test waits until both bookings are listed before it cancels them.
        Support.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        for (int left = 1; left >= 0; left--) {
            // A reload installs a new adapter, so the current one is kept in order to notice when
            // the cancel's reload has finished.
            Adapter shown = list.getAdapter();
            // Position 0 is tapped each time, since the row above it is gone after every cancel.
            list.performItemClick(null, 0, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work queued by the dialog click, which starts the
            // cancel request.
            shadowOf(Looper.getMainLooper()).idle();
            Support.waitFor(() -> list.getAdapter() != shown);
            // The count drops from 2 to 1, then to 0.
            assertEquals(left, list.getAdapter().getCount());
        }
        assertEquals(View.VISIBLE, notFound.getVisibility());
        String history = Support.get("history.php?id=21");
        // Counts how often the cancelled label appears on the history page. split with limit -1
        // keeps trailing empty parts, so the number of pieces minus one is the number of matches:
        // 3 pieces means 2.
        assertEquals(2, history.split("ยกเลิก", -1).length - 1);
    }

    @Test
    public void statusShowsTheCustomersBookings() throws Exception {
        pm.setCustomerID(22);
        book("22", "03");
        Intent status = fromHome(R.id.btnStatus);
        assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class, status).setup().get();

        // The WebView's last loaded URL must be the status page for the stored id 22.
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(Http.webview("status.php?id=22"), url);
        String page = Support.get("status.php?id=22");
        // The status page must show the single booking's row: field, start, end, price and the
        // unpaid status.
        assertTrue(page, page.contains("<td>สนาม 3</td><td>2027-05-03 18:00</td><td>2027-05-03 19:00</td><td>900</td><td>รอชำระเงิน</td>"));
    }

    @Test
    public void logoutForgetsCustomerAndShowsLogin() {
        pm.setCustomerID(23);
        // With id 23 stored, MainActivity's onCreate goes straight to Home.
        MainActivity start = Robolectric.setupActivity(MainActivity.class);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        Intent login = fromHome(R.id.btnLogout);
        // Logout puts the stored id back to 0.
        assertEquals(0, (int) pm.getCustomerID());
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TOP means the login screen replaces the activities above it instead of being
        // stacked on top of them.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        // With the id back at 0, the new login screen starts nothing and shows its button.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin).getVisibility());
    }
}
