/*
 * Shows the signed-in customer's bookings in a list, which is loaded again from the server each
 * time the screen resumes. onCreate only finds the views and the preference store. onResume
 * replaces dataList and calls loadData, which shows a progress dialog, asks Ion for a JSON array
 * of JsonGetBooking from the history URL built from the stored customer ID, and fills dataList in
 * the callback. The inner dataAdapter reads dataList for every row and fills a ViewHolder cached
 * on each row view. Tapping a row opens PaymentFormActivity with that booking's ID and sum, and an
 * empty result shows the not-found text instead.
 */
package com.project.paseapplication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.project.paseapplication.assets.Http;
import com.project.paseapplication.assets.JsonGetBooking;
import com.project.paseapplication.assets.PreferenceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * Made visible when the server returns an empty array, and hidden again when a later load
     * returns at least one booking.
     */
    private TextView txtNotfound;

    //Object
    private ProgressDialog pd;
    /**
     * Holds the rows the adapter draws. onResume replaces it and the load callback refills it, so
     * it is empty between a resume and the server's answer.
     */
    private ArrayList<JsonGetBooking> dataList;
    /**
     * Null until the first non-empty load. After that, each non-empty load builds a new one and
     * sets it on the list view.
     */
    private dataAdapter adapter;
    /**
     * Supplies the customer ID that the history URL is built from.
     */
    private PreferenceManager pm;


    /**
     * Only binds views here; the data load is left to onResume, which Android also runs right
     * after the first onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        pm = new PreferenceManager(getApplicationContext());

        listView = findViewById(R.id.listview);

        txtNotfound = findViewById(R.id.txt_not_found);

    }

    protected void onResume(){
        super.onResume();
        // A fresh list on each resume keeps returning from the detail screen from appending the
        // same bookings twice. It must exist before loadData, because the callback adds to it.
        // The adapter still set is told, so the list view drops the old rows.
        dataList = new ArrayList<>();
        if (adapter != null) adapter.notifyDataSetChanged();
        loadData();
    }

    private void loadData() {

        showProgress();

        Log.d("URL :",Http.history(pm.getCustomerID()));

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds a list
        // of JsonGetBooking rather than a list of plain maps.
        Ion.with(getApplicationContext())
                .load(Http.history(pm.getCustomerID()))
                .as(new TypeToken<ArrayList<JsonGetBooking>>() {})
                .setCallback(new FutureCallback<ArrayList<JsonGetBooking>>() {
                    @Override
                    public void onCompleted(Exception e, final ArrayList<JsonGetBooking> result) {
                        // On a network or parsing failure only a toast is shown; dataList stays as
                        // onResume left it and the not-found text keeps its previous visibility.
                        if (e != null) {
                            e.printStackTrace();
                            Log.d("ERROR :",e.toString());
                            Toast.makeText(getApplicationContext(), "การเชื่อมต่อมีปัญหา", Toast.LENGTH_SHORT).show();
                        } else {
                            // The adapter reads dataList and not result, so the rows are copied
                            // here before the adapter is set. It is emptied first, so a second
                            // load that was in flight does not add its rows again.
                            dataList.clear();
                            for (JsonGetBooking list : result) {
                                dataList.add(list);
                            }

                            // An empty array only reveals the not-found text. No new adapter is
                            // set, so the list shows whatever the older adapter reads from the
                            // now-empty dataList.
                            if(result.size()==0){
                                txtNotfound.setVisibility(View.VISIBLE);
                            }else{
                                txtNotfound.setVisibility(View.GONE);

                                // Setting a new adapter makes the list view call getCount and
                                // getView again for every visible row.
                                adapter = new dataAdapter();
                                listView.setAdapter(adapter);

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view,
                                                            int position, long id) {

                                        Intent intent = new Intent(HistoryActivity.this,PaymentFormActivity.class);
                                        // The extras come from result, which holds the same rows
                                        // in the same order as dataList, so position picks the
                                        // booking that was tapped.
                                        intent.putExtra("bookingID",result.get(position).getBookingId());
                                        intent.putExtra("bookingSum",result.get(position).getBookingSum());
                                        startActivity(intent);

                                    }
                                });
                            }
                        }
                        // Runs after both branches, so the dialog opened by showProgress closes
                        // whether the load failed or not.
                        hideProgress();
                    }
                });
    }

    private void showProgress() {
        // A dialog still shown by an earlier load is closed, so none is left behind.
        hideProgress();
        pd = new ProgressDialog(this);
        pd.setMessage("กำลังโหลด..");
        // Touches outside the dialog don't close it, but the back key still can, because
        // setCancelable keeps its default.
        pd.setCanceledOnTouchOutside(false);
        pd.show();
    }
    /**
     * Does nothing when no dialog has been made yet or it is already closed, which lets
     * showProgress call it first.
     */
    private void hideProgress() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Reads the outer dataList field on every call, so replacing that field changes what the list
     * shows once the adapter is notified or set again.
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
            // The row ID is just the position, so it changes whenever rows shift.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryActivity.ViewHolder mHolder;

            // A row view is inflated only when the list has none to recycle. The ViewHolder stored
            // as its tag spares the seven findViewById lookups when the view is reused.
            if (convertView == null) {
                mHolder = new HistoryActivity.ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_item_booking, parent, false);

                mHolder.bg = convertView.findViewById(R.id.bg);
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

            // Every text is written on each call, because a recycled view still holds the texts of
            // the booking it showed before.
            mHolder.name.setText(dataList.get(position).getFieldName().toString());
            mHolder.sum.setText("ราคารวม : "+dataList.get(position).getFieldPrice().toString()+" บาท");
            mHolder.dateStart.setText("เริ่ม : "+dataList.get(position).getBookingDateStart().toString());
            mHolder.dateEnd.setText("สิ้นสุด : "+dataList.get(position).getBookingDateEnd().toString());
            mHolder.status.setText("สถานะ : "+dataList.get(position).getBookingStatus().toString());
            // A non-empty image path is handed to Picasso to load into the row's image view.
            if(!TextUtils.isEmpty(dataList.get(position).getFieldImg())){
                Picasso.with(getApplicationContext()).load(dataList.get(position).getFieldImg()).into(mHolder.img);
            }else{
                // A recycled row drops the image of the booking that it showed before.
                Picasso.with(getApplicationContext()).cancelRequest(mHolder.img);
                mHolder.img.setImageResource(R.drawable.placeholder);
            }

            // The background follows the status text. Four exact strings pick colors status1 to
            // status4, and any other status leaves the background as it was.
            if(dataList.get(position).getBookingStatus().equals("รอชำระเงิน")){
                mHolder.bg.setBackgroundColor(getResources().getColor(R.color.status1));
            }else if(dataList.get(position).getBookingStatus().equals("รอตรวจสอบ")){
                mHolder.bg.setBackgroundColor(getResources().getColor(R.color.status2));
            }else if(dataList.get(position).getBookingStatus().equals("ชำระเงินแล้ว")){
                mHolder.bg.setBackgroundColor(getResources().getColor(R.color.status3));
            }else if(dataList.get(position).getBookingStatus().equals("ยกเลิก")){
                mHolder.bg.setBackgroundColor(getResources().getColor(R.color.status4));
            }

            return convertView;
        }

    }
    /**
     * Holds the seven views of one booking row. getView stores it as the row's tag and reads it
     * back when that row view is reused.
     */
    public static class ViewHolder {
        LinearLayout bg;
        TextView name;
        TextView sum;
        TextView dateStart;
        TextView dateEnd;
        ImageView img;
        TextView status;
    }
}
