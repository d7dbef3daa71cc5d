/*
 * Collects the payment details for one booking together with a photo, and posts them to the server
 * as one multipart request. The booking id and amount arrive as intent extras, and the amount
 * fills the sum field. Tapping the date field opens a picker that writes yyyy-MM-dd into the
 * field. The image button leads through a source dialog, and for the camera a permission check, to
 * RxImagePicker, which copies the pick into a timestamped file that is then shrunk, recompressed
 * in place and previewed. Submitting checks the fields and the file, asks for confirmation, then
 * uploads behind a progress dialog and returns to HomeActivity on success and on failure alike.
 */
package com.project.paseapplication;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mlsdev.rximagepicker.RxImageConverters;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;
import com.project.paseapplication.assets.Http;
import com.project.paseapplication.assets.JsonGetSuccess;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PaymentFormActivity extends AppCompatActivity {

    private static final String TAG = "PaymentFormActivity";
    private ProgressDialog pd;
    private EditText datePayment,timePayment,sum;
    private Button btnSubmit;
    /**
     * Is 0 when the intent carries no bookingID extra, and is sent as the id part of the upload.
     */
    int bookingID;
    /**
     * May be null when the extra is absent, in which case the sum field starts empty and the user
     * must type an amount.
     */
    String bookingSum;
    /**
     * Starts at the current moment. It keeps the last picked day, so the picker reopens on that
     * day.
     */
    private Calendar myCalendar;
    private DatePickerDialog.OnDateSetListener date;
    /**
     * Is set only by a successful pick and is overwritten with the resized JPEG. It stays null
     * until then, and sendData refuses to continue while it is null.
     */
    private File selectFile;
    private ImageButton gallary;
    private ImageView imgPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_form);

        datePayment = findViewById(R.id.datePayment);
        timePayment = findViewById(R.id.timePayment);
        sum = findViewById(R.id.sum);
        bookingID  = getIntent().getIntExtra("bookingID",0);
        bookingSum  = getIntent().getStringExtra("bookingSum");

        btnSubmit = findViewById(R.id.btnSubmit);

        uploads();
        sum.setText(bookingSum);

        datePayment = findViewById(R.id.datePayment);

        myCalendar = Calendar.getInstance();

        // Calendar.MONTH is zero-based like monthOfYear, so the value is stored as given.
        // updateLabel turns index 2 into 03.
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

        datePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the day held in myCalendar, so it shows today on first use
                // and the previous choice after that.
                new DatePickerDialog(PaymentFormActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendData();
            }
        });

    }
    /**
     * Checks date, time and sum in that order. It stops at the first empty field, puts an error on
     * it and focuses it. It then requires a picked file that still exists on disk. Only after all
     * of this does it show a confirm dialog that cannot be cancelled by tapping outside. Its
     * positive button calls submitPayment, and its negative button only closes the dialog.
     */
    private void sendData() {

        if (TextUtils.isEmpty(datePayment.getText().toString())) {
            datePayment.setError("กรุณากรอกวันที่");
            datePayment.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(timePayment.getText().toString())) {
            timePayment.setError("กรุณากรอกเวลา");
            timePayment.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(sum.getText().toString())) {
            sum.setError("กรุณากรอกจำนวนเงิน");
            sum.requestFocus();
            return;
        }

        //check selected image
        if(selectFile==null){
            Toast.makeText(this, "กรุณาเลือกรูปภาพ", Toast.LENGTH_SHORT).show();
            return;
        }else if(!selectFile.exists()){
            Toast.makeText(this, "กรุณาเลือกรูปภาพ", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("บันทึกข้อมูล");

        // The message echoes the amount exactly as typed, so the user confirms the same value that
        // submitPayment will send.
        String total = "ยอดการโอน "+sum.getText().toString() + " บาท";
        builder.setMessage(total);

        builder.setCancelable(false);
        builder.setPositiveButton(
                "บันทึก",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        submitPayment();
                    }
                });

        builder.setNegativeButton(
                "ยกเลิก",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

    }

    /**
     * Posts the image as the img part and id, date, time and sum as text parts to Http.payment(),
     * then parses the reply into JsonGetSuccess. The callback hides the progress dialog first. A
     * transport or parse error (e is non-null) and a reply whose success flag is false both fall
     * through to the failure toast. All three outcomes end by starting HomeActivity.
     */
    private void submitPayment() {
        showProgress();
        Ion.with(getApplicationContext())
                .load(Http.payment())
                .setMultipartFile("img",this.selectFile)
                .setMultipartParameter("id", ""+bookingID)
                .setMultipartParameter("date", datePayment.getText().toString())
                .setMultipartParameter("time", timePayment.getText().toString())
                .setMultipartParameter("sum", sum.getText().toString())
                .as(new TypeToken<JsonGetSuccess>() {})
                .setCallback(new FutureCallback<JsonGetSuccess>() {
                    @Override
                    public void onCompleted(Exception e, JsonGetSuccess result) {
                        hideProgress();
                        if(e!=null){
                            e.printStackTrace();
                        }else{
                            if(result.getSuccess()){
                                Toast.makeText(PaymentFormActivity.this, "ทำรายการสำเร็จ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(PaymentFormActivity.this, HomeActivity.class);
                                // CLEAR_TOP removes any activities above an existing HomeActivity
                                // in the task, so this form does not stay on the back stack behind
                                // it.
                                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                // This return keeps the success path from also reaching the
                                // failure toast and the second launch below.
                                return;
                            }
                        }
                        // Refused or not sent: told as a failure.
                        Toast.makeText(PaymentFormActivity.this, "ทำรายการไม่สำเร็จ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(PaymentFormActivity.this, HomeActivity.class);
                        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device language, so the server always receives
     * a form like 2-digit month and day, for example day 5 becomes 05.
     */
    private void updateLabel() {

        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        datePayment.setText(sdf.format(myCalendar.getTime()));

    }

    /**
     * Only wires the gallery button and looks up the preview view. It runs before the sum is
     * filled, and nothing here depends on that order.
     */
    @SuppressLint("CheckResult")
    private void uploads() {
        gallary = findViewById(R.id.gallary);
        imgPreview = findViewById(R.id.img_preview);

        //gallery
        gallary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPicture();
            }
        });

    }

    /**
     * The positive button picks from the gallery and the negative button uses the camera. The
     * camera starts at once only if the permission is already granted. Otherwise the pick
     * continues from onRequestPermissionsResult.
     */
    private void selectPicture() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle("เลือกรูปภาพ");
        myAlertDialog.setMessage("เลือกรูปกภาพจากแหล่งใด?");
        myAlertDialog.setPositiveButton("อัลบัมภาพ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                selectFrom(Sources.GALLERY);
            }
        });
        myAlertDialog.setNegativeButton("ถ่ายภาพ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                if(checkPermissionCamera()){ selectFrom(Sources.CAMERA);}
            }
        });
        myAlertDialog.show();
    }

    @SuppressLint("CheckResult")
    private void selectFrom(Sources sources) {
        Log.d(TAG, "------------------------------------------------selectFrom: ");
        RxImagePicker.with(getApplicationContext()).requestImage(sources).flatMap(new Function<Uri, ObservableSource<File>>() {
            @Override
            public ObservableSource<File> apply(Uri uri) throws Exception {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = timeStamp + ".jpg";
                Log.w(TAG, "RxImagePicker flatMap call: " + imageFileName);
                return RxImageConverters.uriToFile(getApplicationContext(), uri, new File(tempPath(), imageFileName));

            }
        }).subscribe(new Consumer<File>() {
            @Override
            public void accept(File file) throws Exception {
                Log.w(TAG, "RxImagePicker subscribe call: " +file.getAbsolutePath());
                selectFile = file;
                resizeImageNew();
            }

        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A pick that could not be copied, e.g. when storage can't be written.
                throwable.printStackTrace();
                Toast.makeText(PaymentFormActivity.this, "เลือกรูปภาพไม่สำเร็จ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Glide decodes selectFile and scales it with fitCenter into a 1080×1920 box. For example, a
     * 3000×4000 photo scales by 0.36 to 1080×1440. The result is written back over the same file
     * as JPEG at quality 90, so the upload later sends the smaller image.
     */
    private void resizeImageNew() {
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(this.selectFile)
                .apply(RequestOptions.fitCenterTransform())
                .into(new SimpleTarget<Bitmap>(1080, 1920) {
                    @SuppressLint("WrongThread")
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        FileOutputStream fOut;
                        try {
                            fOut = new FileOutputStream(selectFile);
                            resource.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

                            fOut.flush();
                            fOut.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }finally {
                            // The finally block runs even when writing failed, so the preview
                            // shows whatever the file now holds, resized or not.
                            Glide.with(getApplicationContext()).load(selectFile).into(imgPreview);
                        }
                    }
                });
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it requests the permission with
     * request code 0 and returns false, and the camera pick waits for the permission result.
     */
    private boolean checkPermissionCamera(){
        if (ContextCompat.checkSelfPermission(PaymentFormActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PaymentFormActivity.this,new String[]{Manifest.permission.CAMERA},0);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Ignores requestCode and reads only the first result. This is enough here because the
        // activity makes just the single CAMERA request.
        if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            selectFrom(Sources.CAMERA);
        }
    }

    /**
     * mkdirs also returns false when the folder already exists, in which case mkdir is tried once
     * more. The folder is returned whether or not it was created. A folder that cannot be made
     * surfaces as a failed copy in selectFrom's error consumer.
     */
    public File tempPath() {
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "waterApp/temp/");
        if (!dir.mkdirs()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Each call makes a new dialog that the back key cannot dismiss, so the user waits until
     * hideProgress runs in the upload callback.
     */
    private void showProgress(){
        pd = new ProgressDialog(this);
        pd.setMessage("กำลังโหลด...");
        pd.setCancelable(false);
        pd.show();
    }
    /**
     * Does nothing when no dialog was made or it has already been closed.
     */
    private void hideProgress(){
        if(pd!=null && pd.isShowing()){
            pd.dismiss();
        }
    }
}
