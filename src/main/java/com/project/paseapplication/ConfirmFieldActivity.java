/*
 * Shows a field booking passed in through the launching Intent's extras, computes its total price
 * and lets the user confirm it. onCreate reads the extras into fields and fills the views. The
 * booking button opens a confirmation dialog whose positive button calls submitBooking.
 * submitBooking posts those fields, plus the stored customer ID, to the booking endpoint with Ion
 * while a progress dialog shows. The callback hides that dialog, shows a success or failure toast,
 * and in both cases returns to HomeActivity.
 */
package com.project.paseapplication;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.project.paseapplication.assets.Http;
import com.project.paseapplication.assets.JsonGetSuccess;
import com.project.paseapplication.assets.PreferenceManager;
import com.squareup.picasso.Picasso;

public class ConfirmFieldActivity extends AppCompatActivity {
    private TextView name, price, people, size, showdate, status, sum;
    private ImageView showImg;
    private Button btnBooking;
    private ProgressDialog pd;
    private PreferenceManager pm;

    /**
     * These are filled from Intent extras in onCreate. The int extras fall back to 0 when absent,
     * and sumTrue is fieldPrice times the parsed hour count.
     */
    int fieldID, fieldPrice,sumTrue;
    String fieldName,fieldSize,fieldPeople,fieldStatus ,fieldImg ,dateStart,dateEnd ,time ,hour;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_field);
        // submitBooking reads the customer ID from pm.
        pm = new PreferenceManager(getApplicationContext());

        name = findViewById(R.id.name);
        showImg = findViewById(R.id.showImg);
        price = findViewById(R.id.price);
        people = findViewById(R.id.people);
        size = findViewById(R.id.size);
        showdate = findViewById(R.id.showdate);
        status = findViewById(R.id.status);
        sum = findViewById(R.id.sum);
        btnBooking = findViewById(R.id.btnBooking);

        fieldID = getIntent().getIntExtra("fieldID", 0);
        fieldName = getIntent().getStringExtra("fieldName");
        fieldPrice = getIntent().getIntExtra("fieldPrice", 0);
        fieldSize = getIntent().getStringExtra("fieldSize");
        fieldPeople = getIntent().getStringExtra("fieldPeople");
        fieldStatus = getIntent().getStringExtra("fieldStatus");
        fieldImg = getIntent().getStringExtra("fieldImg");
        //Booking

        dateStart = getIntent().getStringExtra("dateStart");
        dateEnd = getIntent().getStringExtra("dateEnd");
        time = getIntent().getStringExtra("time");
        // hour must be a decimal integer string because it is parsed for the total just below, and
        // Integer.parseInt throws on null or non-numeric text. For example, fieldPrice 350 and
        // hour "3" give sumTrue 1050.
        hour = getIntent().getStringExtra("hour");

        //คำนวณ ราคารวม
        sumTrue = fieldPrice * Integer.parseInt(hour);

        name.setText(fieldName);
        price.setText(" : " + (fieldPrice) + " บาท");
        people.setText(" : " + fieldPeople);
        size.setText(" : " + fieldSize);
        status.setText(" : " + fieldStatus);
        sum.setText("ราคารวม : "+sumTrue +" บาท");
        showdate.setText(" : " + (hour) + " ชั่วโมง \n " + dateStart + " ถึง " + dateEnd);
        // The image is fetched only when a URL was passed; a null or empty extra leaves the
        // ImageView as laid out.
        if(!TextUtils.isEmpty(fieldImg)) {
            Picasso.with(getApplicationContext()).load(fieldImg).into(showImg);
        }

        //จอง
        btnBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmFieldActivity.this);

                builder.setTitle("ยืนยันการจอง");
                builder.setMessage("กรุณาโอนเงินภายใน 1 ชั่วโมง มิเช่นนั้นระบบจะยกเลิกอัตโนมัติ?");
                // With cancel disabled, back presses and outside taps do nothing, so the dialog
                // closes only through one of its two buttons.
                builder.setCancelable(false);
                builder.setPositiveButton("ยืนยันและรับทราบ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        submitBooking();
                    }
                });

                builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.show();

            }
        });

    }


    private void submitBooking() {
        showProgress();

        // Each value becomes a string by concatenation with "", so a missing date or hour extra is
        // sent as the text "null". The JSON reply is parsed into JsonGetSuccess and passed to
        // onCompleted together with any exception.
        Ion.with(getApplicationContext())
                .load(Http.addBooking())
                .setBodyParameter("field_id", "" + fieldID)
                .setBodyParameter("field_price", "" + fieldPrice)
                .setBodyParameter("date_start", "" + dateStart)
                .setBodyParameter("date_end", "" + dateEnd)
                .setBodyParameter("hour", "" + hour)
                .setBodyParameter("customer_id", "" + pm.getCustomerID())
                .as(new TypeToken<JsonGetSuccess>() {
                })
                .setCallback(new FutureCallback<JsonGetSuccess>() {
                    @Override
                    public void onCompleted(Exception e, JsonGetSuccess result) {
                        // The dialog is hidden first so it closes on every outcome, including an
                        // exception.
                        hideProgress();

                            // An error only logs its stack trace here and then falls through to
                            // the failure toast below, the same path a success flag of false
                            // takes.
                            if (e != null) {
                            e.printStackTrace();
                        } else if (result.getSuccess()) {
                                Toast.makeText(ConfirmFieldActivity.this, "ทำรายการสำเร็จ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(ConfirmFieldActivity.this, HomeActivity.class);
                                // setFlags replaces any existing flags. CLEAR_TOP finishes the
                                // activities above an existing HomeActivity in the task.
                                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                // Returning here keeps the success path from also running the
                                // failure toast and the second navigation.
                                return;
                            }

                            // Refused or not sent: told as a failure.
                            Toast.makeText(ConfirmFieldActivity.this, "ทำรายการไม่สำเร็จ", Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(ConfirmFieldActivity.this, HomeActivity.class);
                            intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                    }
                });
    }

    /**
     * A new dialog is created on every call and stored in pd, which hideProgress later dismisses.
     */
    private void showProgress() {
        pd = new ProgressDialog(this);
        pd.setMessage("กำลังโหลด...");
        pd.setCancelable(false);
        pd.show();
    }

    /**
     * This guards against pd never having been created and against dismissing a dialog that is no
     * longer shown.
     */
    private void hideProgress() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
