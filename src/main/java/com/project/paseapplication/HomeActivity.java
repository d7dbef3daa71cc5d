/*
 * Serves as the main menu and the booking search form. onCreate wires four menu rows, each of
 * which opens another screen, and then sets up the search form. The form has a date field that
 * opens a date picker, a start-time spinner built from TimeModel entries, and an hour spinner
 * whose choices are rebuilt whenever a start time is chosen. The picked date is kept in two forms:
 * dateNew for the next screen and the text shown in the field. The search button checks the form
 * and passes date, time and hour to SelectFieldActivity as intent extras.
 */
package com.project.paseapplication;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.project.paseapplication.assets.PreferenceManager;
import com.project.paseapplication.assets.TimeModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity {

    private LinearLayout btnBooking,btnStatus,btnHistory,btnLogout;
    private EditText dateBooking;
    private Spinner timeSpinner;
    private Spinner hourSpinner;
    private ArrayAdapter<String> adapterTime;
    private Button btnSearch;
    /**
     * Set only by updateLabel, so it stays null until a date is picked. The search check uses the
     * field's text, which updateLabel writes at the same moment.
     */
    String dateNew;


    private ProgressDialog pd;
    private PreferenceManager pm;
    /**
     * Starts at the current date and keeps the last picked day, so the picker reopens on that day.
     */
    private Calendar myCalendar;
    private DatePickerDialog.OnDateSetListener date;
    private String[] items;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        pm = new PreferenceManager(getApplicationContext());

        setButton();
        setBooking();
    }

    private void setBooking(){
        dateBooking = findViewById(R.id.dateBooking);
        myCalendar = Calendar.getInstance();

        // DatePicker counts monthOfYear from 0, the same base that Calendar.MONTH uses, so the
        // three values go into the calendar unchanged.
        date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };

        dateBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(HomeActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        timeSpinner = findViewById(R.id.timeSpinner);
        hourSpinner = findViewById(R.id.hourSpinner);

        // each start time with the number of hours that can be booked from it
        ArrayList<TimeModel> timeList = new ArrayList<TimeModel>();
        timeList.add(new TimeModel(11, "15:00"));
        timeList.add(new TimeModel(10, "16:00"));
        timeList.add(new TimeModel(9, "17:00"));
        timeList.add(new TimeModel(8, "18:00"));
        timeList.add(new TimeModel(7, "19:00"));
        timeList.add(new TimeModel(6, "20:00"));
        timeList.add(new TimeModel(5, "21:00"));
        timeList.add(new TimeModel(4, "22:00"));
        timeList.add(new TimeModel(3, "23:00"));
        timeList.add(new TimeModel(2, "24:00"));
        timeList.add(new TimeModel(1, "01:00"));

        // ArrayAdapter draws each TimeModel with its toString, and the search button sends that
        // same text as the time extra.
        ArrayAdapter<TimeModel> adapter = new ArrayAdapter<TimeModel>(getApplicationContext(),android.R.layout.simple_spinner_dropdown_item, timeList);
        timeSpinner.setAdapter(adapter);

        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The hour spinner gets a fresh list from 1 up to the selected entry's count. For
                // example, the entry with count 11 yields "1" through "11", and the last entry,
                // with count 1, yields only "1".
                TimeModel time = (TimeModel) timeSpinner.getSelectedItem();
                List<String> listHour = new ArrayList<String>();
                for(int loop=1; loop <= time.getCount(); loop++){
                    listHour.add(""+loop);
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, listHour);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting a new adapter drops the earlier hour choice, so the hours must be picked
                // again after the start time changes.
                hourSpinner.setAdapter(dataAdapter);

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String time = timeSpinner.getSelectedItem().toString();
                String hour = hourSpinner.getSelectedItem().toString();
                // The checks run in order, and only the first one that fails shows a toast. The
                // Intent is built only when all of them pass.
                if(TextUtils.isEmpty(dateBooking.getText().toString())){
                    Toast.makeText(HomeActivity.this,"กรุณาเลือกวันที่จอง",Toast.LENGTH_SHORT).show();
                }else if(time == "กรุณาเลือกเวลาเข้า"){
                    Toast.makeText(HomeActivity.this,"กรุณาเลือกเวลาเข้า",Toast.LENGTH_SHORT).show();
                }else if(hour == "กรุณาเลือกชั่วโมง"){
                    Toast.makeText(HomeActivity.this,"กรุณาเลือกชั่วโมง",Toast.LENGTH_SHORT).show();
                    hourSpinner.requestFocus();
                }else{
                    Intent intent = new Intent(HomeActivity.this,SelectFieldActivity.class);
                    // dateNew is sent rather than the shown text, so the next screen gets the
                    // year-month-day form.
                    intent.putExtra("date",dateNew);
                    intent.putExtra("time",time);
                    intent.putExtra("hour",hour);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Formats the picked day twice with Locale.US, so the digits stay ASCII whatever the device
     * locale is: yyyy-MM-dd goes into dateNew and dd/MM/yyyy into the field.
     */
    private void updateLabel() {
        String myFormat = "yyyy-MM-dd";
        String myFormatNew = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        SimpleDateFormat sdfNew = new SimpleDateFormat(myFormatNew, Locale.US);
        dateNew = sdf.format(myCalendar.getTime());
        dateBooking.setText(sdfNew.format(myCalendar.getTime()));
    }


    /**
     * Each of the four menu rows opens its own screen. Only the logout row also changes stored
     * state.
     */
    private void setButton(){
        btnBooking = findViewById(R.id.btnBooking);
        btnStatus = findViewById(R.id.btnStatus);
        btnHistory = findViewById(R.id.btnHistory);
        btnLogout = findViewById(R.id.btnLogout);

        btnBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this,ManageBookingActivity.class);
                startActivity(intent);
            }
        });

        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this,StatusActivity.class);
                startActivity(intent);
            }
        });
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this,HistoryActivity.class);
                startActivity(intent);
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the
                // activities above it are finished, including this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The stored customer ID is reset to 0 before MainActivity opens.
                pm.setCustomerID(0);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a dialog that neither the back key nor an outside tap can close, so it stays until
     * hideProgress dismisses it.
     */
    private void showProgress() {
        pd = new ProgressDialog(this);
        pd.setMessage("กำลังโหลด...");
        pd.setCancelable(false);
        pd.show();
    }
    /**
     * Does nothing unless a dialog exists and is showing.
     */
    private void hideProgress() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
