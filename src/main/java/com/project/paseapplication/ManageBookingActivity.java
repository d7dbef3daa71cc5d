/*
 * Fetches the stored customer's bookings from the listBooking endpoint, shows them through the
 * inner adapter, and lets a tap cancel one. When a load finishes, the callback fills dataList and
 * installs a new adapter. A tap goes to askCancel's confirm dialog, then to cancelBooking's POST,
 * and an answered POST calls loadData again, so after a cancel the list shown is the server's
 * list. The load callback, the item click handler and the adapter all share dataList and read it
 * by position. onResume starts each load, so the list is fetched every time the screen comes to
 * the front.
 */
package com.project.paseapplication;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.project.paseapplication.assets.Http;
import com.project.paseapplication.assets.JsonGetBooking;
import com.project.paseapplication.assets.JsonGetSuccess;
import com.project.paseapplication.assets.PreferenceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Lists the stored customer's current bookings. Tapping one asks to cancel it, then the list is
 * fetched again.
 */
public class ManageBookingActivity extends AppCompatActivity {

    private ListView listView;
    private TextView txtNotfound;
    private ProgressDialog pd;
    private ArrayList<JsonGetBooking> dataList;
    private PreferenceManager pm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen reuses the history layout, which supplies the listview and txt_not_found ids
        // looked up below.
        setContentView(R.layout.activity_history);

        pm = new PreferenceManager(getApplicationContext());
        listView = findViewById(R.id.listview);
        txtNotfound = findViewById(R.id.txt_not_found);

        // position indexes dataList directly; this works because the adapter's getItem also
        // returns dataList.get(position).
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                askCancel(dataList.get(position).getBookingId());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than onCreate makes the first show, and every return to this
        // screen, fetch a new list. Each load replaces both the dialog and the adapter.
        loadData();
    }

    private void loadData() {
        showProgress();
        // The customer id read from preferences goes into the request URL; no body is sent.
        Ion.with(getApplicationContext())
                .load(Http.listBooking(pm.getCustomerID()))
                .as(new TypeToken<ArrayList<JsonGetBooking>>() {})
                .setCallback(new FutureCallback<ArrayList<JsonGetBooking>>() {
                    @Override
                    public void onCompleted(Exception e, ArrayList<JsonGetBooking> result) {
                        hideProgress();
                        // On failure, dataList and the current adapter are left untouched, so a
                        // list loaded earlier stays on screen.
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "การเชื่อมต่อมีปัญหา", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // dataList is replaced before the adapter is created, because the adapter
                        // reads this field on every call instead of holding its own copy.
                        dataList = result;
                        // An empty reply shows the not-found text and still installs an adapter
                        // whose count is 0, which clears any rows shown earlier.
                        txtNotfound.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
                        // A new adapter on each load makes the ListView read the new dataList from
                        // scratch.
                        listView.setAdapter(new dataAdapter());
                    }
                });
    }

    /**
     * bookingID is final so the anonymous positive-button listener can capture it.
     */
    private void askCancel(final int bookingID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ManageBookingActivity.this);
        builder.setTitle("ยกเลิกการจอง");
        builder.setMessage("ต้องการยกเลิกการจองนี้?");
        builder.setPositiveButton("ยืนยัน", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The confirm dialog is closed before the request starts, so only the progress
                // dialog stays up while the cancel runs.
                dialogInterface.dismiss();
                cancelBooking(bookingID);
            }
        });
        builder.setNegativeButton("ปิด", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void cancelBooking(int bookingID) {
        showProgress();
        // The booking id goes as a form field, turned into text by concatenation with an empty
        // string: 42 is sent as "42".
        Ion.with(getApplicationContext())
                .load(Http.CancelBooking())
                .setBodyParameter("booking_id", "" + bookingID)
                .as(new TypeToken<JsonGetSuccess>() {})
                .setCallback(new FutureCallback<JsonGetSuccess>() {
                    @Override
                    public void onCompleted(Exception e, JsonGetSuccess result) {
                        hideProgress();
                        // A failed request leaves the list as it is. Any answered request reloads
                        // the list, whatever its success flag says, so the server's list decides
                        // which rows remain.
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "การเชื่อมต่อมีปัญหา", Toast.LENGTH_SHORT).show();
                        } else {
                            loadData();
                        }
                    }
                });
    }

    private void showProgress() {
        // The old dialog is taken down before pd is overwritten. If onResume starts a load while
        // another is still running, the earlier dialog would otherwise lose its only reference and
        // stay up.
        hideProgress();
        pd = new ProgressDialog(this);
        pd.setMessage("กำลังโหลด..");
        // This stops taps outside the dialog from closing it. Unlike setCancelable(false) in
        // MainActivity, it does not block the Back key.
        pd.setCanceledOnTouchOutside(false);
        pd.show();
    }

    private void hideProgress() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * The adapter reads dataList on every call, so it may only be installed after dataList has
     * been assigned. getItemId returns the position because bookings are looked up by index.
     */
    private class dataAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder type is borrowed from HistoryActivity, so its fields must exist there and
            // match the view types found below.
            HistoryActivity.ViewHolder mHolder;
            // The row is inflated and the holder bound only when no recycled row is passed in. A
            // recycled row carries its holder in its tag, which saves the findViewById calls.
            if (convertView == null) {
                mHolder = new HistoryActivity.ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_item_booking, parent, false);
                mHolder.name = convertView.findViewById(R.id.name);
                mHolder.sum = convertView.findViewById(R.id.sum);
                mHolder.dateStart = convertView.findViewById(R.id.dateStart);
                mHolder.dateEnd = convertView.findViewById(R.id.dateEnd);
                mHolder.img = convertView.findViewById(R.id.img);
                mHolder.status = convertView.findViewById(R.id.status);
                convertView.setTag(mHolder);
            } else {
                mHolder = (HistoryActivity.ViewHolder) convertView.getTag();
            }

            JsonGetBooking booking = dataList.get(position);
            mHolder.name.setText(booking.getFieldName());
            // getFieldPrice holds the booking's total (see JsonGetBooking), so two hours at 500
            // arrive as 1000 and fill the total-price label.
            mHolder.sum.setText("ราคารวม : " + booking.getFieldPrice() + " บาท");
            mHolder.dateStart.setText("เริ่ม : " + booking.getBookingDateStart());
            mHolder.dateEnd.setText("สิ้นสุด : " + booking.getBookingDateEnd());
            mHolder.status.setText("สถานะ : " + booking.getBookingStatus());
            // With an image URL, Picasso loads it into the row's ImageView. Without one, any load
            // still pending for this recycled view is cancelled first, so an older row's picture
            // cannot land on top of the placeholder.
            if (!TextUtils.isEmpty(booking.getFieldImg())) {
                Picasso.with(getApplicationContext()).load(booking.getFieldImg()).into(mHolder.img);
            } else {
                Picasso.with(getApplicationContext()).cancelRequest(mHolder.img);
                mHolder.img.setImageResource(R.drawable.placeholder);
            }
            return convertView;
        }
    }
}
