/*
 * Shows the fields on offer for one booking window and passes the chosen field on to
 * ConfirmFieldActivity. onCreate builds the window from the date, time and hour extras, with start
 * as date plus time and end as start plus that many hours. Each onResume resets dataList and
 * fetches Http.field(start, end) with Ion. The callback refills dataList, which backs the row
 * adapter, switches the not-found text, and sets a click handler that forwards the row's field
 * details and the window. showProgress and hideProgress bracket every load.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.project.paseapplication.assets.DateCovert;
import com.project.paseapplication.assets.Http;
import com.project.paseapplication.assets.JsonGetField;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SelectFieldActivity extends AppCompatActivity {
    private ProgressDialog pd;
    private ArrayList<JsonGetField> dataList;
    private dataAdapter adapter;
    private ListView listView;
    private TextView show;
    /**
     * date, time and hour are raw intent extras. dateStart and dateEnd are derived from them in
     * onCreate.
     */
    String date,time,hour,dateStart,dateEnd;
    private TextView txtNotfound;
    private DateCovert covert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_field);

            show = findViewById(R.id.show);

        date  = getIntent().getStringExtra("date");
        time  = getIntent().getStringExtra("time");
        hour  = getIntent().getStringExtra("hour");

        // The same pattern is used for parsing and output. Lenient parsing accepts a time like
        // 9:30 and writes it back as 09:30. Calendar.add carries across midnight, so a 23:00 start
        // with hour 2 ends at 01:00 on the following day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date dateTamp = format.parse(date+" "+time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateTamp);
            calendar.add(Calendar.HOUR,Integer.valueOf(hour));
            SimpleDateFormat formatRetrun = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            dateStart = formatRetrun.format(dateTamp);
            dateEnd = formatRetrun.format(calendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
            Log.d("SelectFieldActivity", "no");
        }

        covert = new DateCovert();
        show.setText("จำนวน : " + hour + " ชั่วโมง \n "+covert.getDateCovert(dateStart)+" ถึง "+covert.getDateCovert(dateEnd) );
        listView = findViewById(R.id.listview);
        txtNotfound = findViewById(R.id.txt_not_found);
    }

    /**
     * Starts a fresh list and reloads on every resume, so returning from the confirm screen shows
     * current availability. The adapter still set is told, so the old rows go at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        dataList = new ArrayList<>();
        if (adapter != null) adapter.notifyDataSetChanged();
        loadData();
    }

    /**
     * Any error shows a toast and leaves the list empty, because onResume has already swapped in a
     * new dataList that the adapter reads. Both paths end by hiding the progress dialog.
     */
    private void loadData() {
        showProgress();
        Log.d("URL :",Http.field(dateStart,dateEnd));
        Ion.with(getApplicationContext())
                .load(Http.field(dateStart,dateEnd))
                .as(new TypeToken<ArrayList<JsonGetField>>() {
                })
                .setCallback(new FutureCallback<ArrayList<JsonGetField>>() {

                    @Override
                    public void onCompleted(Exception e, final ArrayList<JsonGetField> result) {

                        if (e != null) {
                            e.printStackTrace();
                            Log.d("ERROR :",e.toString());
                            Toast.makeText(getApplicationContext(), "การเชื่อมต่อมีปัญหา", Toast.LENGTH_SHORT).show();
                        } else {
                            // The adapter reads dataList. It holds the same items in the same
                            // order as result, so row positions line up with the result indices
                            // used in the click handler. It is emptied first, so a second load
                            // that was in flight does not add its rows again.
                            dataList.clear();
                            for (JsonGetField list : result) {
                                dataList.add(list);
                            }
                            // When the result is empty, any adapter from an earlier load stays set
                            // but now reads the empty dataList, so no rows show beneath the
                            // not-found text.
                            if(result.size() == 0){
                                txtNotfound.setVisibility(View.VISIBLE);
                            }else{
                                txtNotfound.setVisibility(View.GONE);
                                // Each non-empty load installs a fresh adapter and click listener.
                                // The listener captures this load's result.
                                adapter = new dataAdapter();
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        Intent intent = new Intent(SelectFieldActivity.this, ConfirmFieldActivity.class);
                                        intent.putExtra("fieldID",result.get(i).getFieldId());
                                        intent.putExtra("fieldName",result.get(i).getFieldName());
                                        intent.putExtra("fieldPrice",result.get(i).getFieldPrice());
                                        intent.putExtra("fieldPeople",result.get(i).getFieldPeople());
                                        intent.putExtra("fieldSize",result.get(i).getFieldSize());
                                        intent.putExtra("fieldStatus",result.get(i).getFieldStatus());
                                        intent.putExtra("fieldImg",result.get(i).getFieldImg());
                                        // The start and end are passed through DateCovert, while
                                        // time and hour are forwarded as they came in.
                                        intent.putExtra("dateStart",covert.getDateCovert(dateStart));
                                        intent.putExtra("dateEnd",covert.getDateCovert(dateEnd));
                                        intent.putExtra("time",time);
                                        intent.putExtra("hour",hour);
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                        hideProgress();
                    }
                });
    }

    /**
     * Is kept in each row's tag, so a recycled row reuses its looked-up views instead of calling
     * findViewById again.
     */
    public static class ViewHolder {
        TextView name,price,people,size;
        ImageView img;
    }

    /**
     * Reads the activity's dataList field on every call rather than a copy. Its count therefore
     * changes as soon as onResume replaces the list.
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
        public long getItemId(int i) {
            // A row's id is simply its position, which matches the result index used on click.
            return i;
        }

        @Override
        public View getView(int pos, View v, ViewGroup p) {
            ViewHolder mHolder;
            if (v == null) {
                mHolder = new ViewHolder();
                // Passing the parent with attach set to false lets the row layout's parameters
                // apply while leaving the ListView to add the row itself.
                v = getLayoutInflater().inflate(R.layout.list_item_field, p, false);

                mHolder.name = v.findViewById(R.id.name);
                mHolder.price = v.findViewById(R.id.price);
                mHolder.people = v.findViewById(R.id.people);
                mHolder.img = v.findViewById(R.id.img);
                mHolder.size = v.findViewById(R.id.size);

                v.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) v.getTag();
            }
            mHolder.name.setText(dataList.get(pos).getFieldName().toString());
            mHolder.price.setText("ราคา / ชั่วโมง : " + dataList.get(pos).getFieldPrice().toString() +" บาท");
            mHolder.people.setText("จำนวนผู้เล่น : " + dataList.get(pos).getFieldPeople().toString());
            mHolder.size.setText("ขนาดสนาม : " + dataList.get(pos).getFieldSize().toString());

            // Picasso loads an image only for a non-empty image URL.
            if (!TextUtils.isEmpty(dataList.get(pos).getFieldImg())) {
                Log.d("IMAGESS:",dataList.get(pos).getFieldImg());
                Picasso.with(getApplicationContext()).load(dataList.get(pos).getFieldImg()).into(mHolder.img);
            } else {
                // A recycled row drops the picture of the field that it showed before.
                Picasso.with(getApplicationContext()).cancelRequest(mHolder.img);
                mHolder.img.setImageResource(R.drawable.placeholder);
            }

            return v;
        }
    }

    /**
     * setCanceledOnTouchOutside(false) blocks outside taps only. The back key can still dismiss
     * this dialog. One still shown by an earlier load is closed first.
     */
    private void showProgress() {
        hideProgress();
        pd = new ProgressDialog(this);
        pd.setMessage("กำลังโหลด..");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
    }

    private void hideProgress() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
