/*
 * Robolectric tests of the booking history, its status colours, and the payment form with its slip
 * picker and submit flow. Each test books field 1 at 500 an hour through Support.post under its
 * own customer id, 11 to 14, so histories stay apart. history() opens HistoryActivity again to
 * read the server's current state. The payment tests put a JPEG in the public Pictures folder for
 * the gallery choice, and use Support.get on the status page to check what reached the server.
 */
package com.project.paseapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.project.paseapplication.assets.JsonGetBooking;
import com.project.paseapplication.assets.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Booking history and the payment slip. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Before
    public void setUp() throws Exception {
        Support.startServer();
    }

    /** Books field 1 for the customer, 500 a hour, on the given day of April 2027. */
    private void book(int customerID, String day, String hours) throws Exception {
        // The end hour is built as text, "1" followed by the hours: 2 hours after a 10:00 start
        // gives 12:00. hours must therefore be a single digit.
        Support.post("add_booking.php", "field_id", "1", "field_price", "500",
                "date_start", day + " เม.ย 2570 10:00 น.", "date_end", day + " เม.ย 2570 1" + hours + ":00 น.",
                "hour", hours, "customer_id", "" + customerID);
    }

    private ListView history(int customerID) throws Exception {
        // The id is stored before the activity is built, so its first load asks for this customer.
        new PreferenceManager(RuntimeEnvironment.getApplication()).setCustomerID(customerID);
        HistoryActivity activity = Robolectric.setupActivity(HistoryActivity.class);
        ListView list = activity.findViewById(R.id.listview);
        // The adapter is set only once the load's reply has been handled.
        Support.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void historyIsLoadedAfreshWhenShownAgain() throws Exception {
        book(14, "06", "1");
        new PreferenceManager(RuntimeEnvironment.getApplication()).setCustomerID(14);
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listview);
        Support.waitFor(() -> list.getAdapter() != null);

        controller.pause().resume(); // back from the payment form, before the reply
        // Right after resume, before the new reply, the ListView's count must match its adapter's.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        controller.pause().resume(); // two loads in flight
        // The sleep lets both loads finish. The single booking must then appear once, not once per
        // load.
        Thread.sleep(1000);
        Support.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getCount());
    }

    private int rowColour(ListView list, int position) {
        // Passing null as convertView makes the adapter inflate a fresh row, so its colour comes
        // from this booking alone.
        View row = list.getAdapter().getView(position, null, list);
        // The status colour is set as a ColorDrawable background on the row's bg view.
        return ((ColorDrawable) row.findViewById(R.id.bg).getBackground()).getColor();
    }

    private int colour(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void historyRowOpensPaymentFormForThatBooking() throws Exception {
        // 2 hours at 500 gives the 1000 total asserted below.
        book(11, "01", "2");
        ListView list = history(11);
        JsonGetBooking booking = (JsonGetBooking) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ราคารวม : 1000 บาท", ((TextView) row.findViewById(R.id.sum)).getText().toString());
        assertEquals("สถานะ : รอชำระเงิน", ((TextView) row.findViewById(R.id.status)).getText().toString());

        list.performItemClick(row, 0, 0);
        // history() does not return its activity, so the started intent is read from the
        // application's shadow.
        Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PaymentFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals((int) booking.getBookingId(), form.getIntExtra("bookingID", 0));
        // bookingSum is passed as a String, "1000", not as a number.
        assertEquals("1000", form.getStringExtra("bookingSum"));
    }

    @Test
    public void historyColoursRowsByStatus() throws Exception {
        book(12, "02", "1");
        book(12, "03", "1");
        book(12, "04", "1");
        ListView list = history(12);
        int checked = ((JsonGetBooking) list.getAdapter().getItem(1)).getBookingId();
        int cancelled = ((JsonGetBooking) list.getAdapter().getItem(2)).getBookingId();
        // The middle booking is paid and the last one cancelled, while the first stays unpaid.
        Support.post("payment.php", "id", "" + checked, "img", "slip", "date", "2027-04-01", "time", "09:00", "sum", "500");
        Support.post("cancel_booking.php", "booking_id", "" + cancelled);

        list = history(12);
        // Unpaid, paid-awaiting-check and cancelled rows map to status1, status2 and status4 in
        // turn.
        assertEquals(colour(R.color.status1), rowColour(list, 0));
        assertEquals(colour(R.color.status2), rowColour(list, 1));
        assertEquals(colour(R.color.status4), rowColour(list, 2));
        // The colour resources must also differ from one another, so none of the equality checks
        // above can pass by chance.
        assertTrue(colour(R.color.status1) != colour(R.color.status2) && colour(R.color.status2) != colour(R.color.status3)
                && colour(R.color.status3) != colour(R.color.status4) && colour(R.color.status1) != colour(R.color.status4));
    }

    private PaymentFormActivity paymentForm(int bookingID) {
        // The bookingSum extra prefills the form's sum field with 1500.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentFormActivity.class)
                .putExtra("bookingID", bookingID).putExtra("bookingSum", "1500");
        return Robolectric.buildActivity(PaymentFormActivity.class, intent).setup().get();
    }

    /** Answers the form's "which source" dialog: the gallery, or the camera. */
    private void pickFrom(PaymentFormActivity activity, int button) {
        // Tapping the gallary view opens the source dialog.
        activity.findViewById(R.id.gallary).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper lets the picked image's result be handled before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a slip photo in the Pictures folder, where the gallery finds it. */
    private void slipInGallery() throws Exception {
        // A 300 by 200 JPEG at quality 90 goes into the public Pictures folder.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "slip.jpg"))) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void paymentSendsTheSlip() throws Exception {
        book(13, "05", "3");
        int bookingID = ((JsonGetBooking) history(13).getAdapter().getItem(0)).getBookingId();
        slipInGallery();
        // 3 hours at 500 make 1500, the same sum paymentForm passes in.
        PaymentFormActivity activity = paymentForm(bookingID);
        assertEquals("1500", ((EditText) activity.findViewById(R.id.sum)).getText().toString());
        activity.findViewById(R.id.datePayment).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 3 counts from zero, so it shows as 04 in the date field.
        picker.updateDate(2027, 3, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2027-04-05", ((EditText) activity.findViewById(R.id.datePayment)).getText().toString());
        ((EditText) activity.findViewById(R.id.timePayment)).setText("09:30");
        pickFrom(activity, DialogInterface.BUTTON_POSITIVE);
        ImageView preview = activity.findViewById(R.id.img_preview);
        // The preview fills in only after the picked file has been copied and loaded, hence the
        // wait.
        Support.waitFor(() -> preview.getDrawable() != null);

        activity.findViewById(R.id.btnSubmit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog repeats the sum that is about to be sent.
        assertEquals("ยอดการโอน 1500 บาท", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ทำรายการสำเร็จ", ShadowToast.getTextOfLatestToast());

        // After payment, the booking's status changes to the awaiting-check value.
        assertEquals("รอตรวจสอบ", ((JsonGetBooking) history(13).getAdapter().getItem(0)).getBookingStatus());
        // tempPath() is the folder the form copies the slip into. The copy's size must equal the
        // byte count shown on the status page, so the whole file was uploaded.
        File[] sent = activity.tempPath().listFiles();
        String status = Support.get("status.php?id=13");
        assertTrue(status, status.contains("2027-04-05 09:30 1500 บาท, สลิป " + sent[0].length() + " ไบต์"));
    }

    private void submit(PaymentFormActivity activity) {
        activity.findViewById(R.id.btnSubmit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void paymentTellsOfFailures() throws Exception {
        slipInGallery();
        // This booking id is expected to draw a failure reply from the server on submit.
        PaymentFormActivity activity = paymentForm(99999);
        ((EditText) activity.findViewById(R.id.datePayment)).setText("2027-04-07");
        ((EditText) activity.findViewById(R.id.timePayment)).setText("11:00");
        ImageView preview = activity.findViewById(R.id.img_preview);
        File temp = activity.tempPath(); // a file where the folder should be: the copy fails
        temp.delete();
        temp.createNewFile();
        pickFrom(activity, DialogInterface.BUTTON_POSITIVE);
        // The failed copy shows a toast and leaves no preview.
        assertEquals("เลือกรูปภาพไม่สำเร็จ", ShadowToast.getTextOfLatestToast());

        // With the blocking file removed, the same pick can copy and load the image.
        temp.delete();
        pickFrom(activity, DialogInterface.BUTTON_POSITIVE);
        Support.waitFor(() -> preview.getDrawable() != null);
        submit(activity);
        // The second toast is the failure reply to the submit.
        Support.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("ทำรายการไม่สำเร็จ", ShadowToast.getTextOfLatestToast());

        Support.stopServer();
        try {
            submit(activity);
            Support.waitFor(() -> ShadowToast.shownToastCount() == 3);
            assertEquals("ทำรายการไม่สำเร็จ", ShadowToast.getTextOfLatestToast());
        } finally {
            Support.startServer();
        }
    }

    @Test
    public void submitChecksDateTimeSumAndImageInOrder() {
        PaymentFormActivity activity = paymentForm(1);
        EditText date = activity.findViewById(R.id.datePayment);
        EditText time = activity.findViewById(R.id.timePayment);
        EditText sum = activity.findViewById(R.id.sum);
        View submit = activity.findViewById(R.id.btnSubmit);

        // With every field empty, only the date gets an error, showing the checks stop at the
        // first failure.
        submit.performClick();
        assertNotNull(date.getError());
        assertNull(time.getError());
        date.setText("2027-04-06");
        submit.performClick();
        assertNotNull(time.getError());
        assertNull(sum.getError());
        time.setText("10:00");
        // The sum arrives prefilled from the extra, so it is cleared to reach its check.
        sum.setText("");
        submit.performClick();
        assertNotNull(sum.getError());
        sum.setText("1500");
        submit.performClick();
        // Once all the fields pass, a missing image shows a toast.
        assertEquals("กรุณาเลือกรูปภาพ", ShadowToast.getTextOfLatestToast());
        // No confirm dialog opens while the image is missing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cameraAsksForPermissionThenPicks() throws Exception {
        PaymentFormActivity activity = paymentForm(1);
        ImageView preview = activity.findViewById(R.id.img_preview);
        // The negative button picks the camera, which first requests the CAMERA permission.
        pickFrom(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No image is taken until the permission is granted.
        assertNull(preview.getDrawable());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests itself, so the result is passed in by
        // hand. After that the camera pick goes ahead and the preview fills.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Support.waitFor(() -> preview.getDrawable() != null);
    }
}
