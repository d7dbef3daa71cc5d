/*
 * Checks that the username and password are filled in, posts them to the login endpoint with Ion,
 * and on a successful reply stores the returned customer id through PreferenceManager and opens
 * HomeActivity. onCreate reads that same stored id before anything else, so an earlier login skips
 * the form. showProgress and hideProgress share the dialog field pd: login shows it before the
 * request and the callback hides it before it looks at the outcome.
 */
package com.project.paseapplication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.project.paseapplication.assets.Http;
import com.project.paseapplication.assets.JsonGetSuccess;
import com.project.paseapplication.assets.PreferenceManager;

/**
 * Login screen and launcher. A stored customer id other than 0 opens HomeActivity at once.
 */
public class MainActivity extends AppCompatActivity {

    private EditText username, password;
    private Button btnLogin;
    private ProgressDialog pd;
    private PreferenceManager pm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pm = new PreferenceManager(getApplicationContext());
        // The redirect does not return early, so the form below is still bound and set up behind
        // HomeActivity.
        if (pm.getCustomerID() != 0) {
            startActivity(new Intent(MainActivity.this, HomeActivity.class));
        }

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    private void login() {
        // The checks run in order and stop at the first empty field. Only that field gets an error
        // and focus, so while the username is empty the password is not checked.
        if (TextUtils.isEmpty(username.getText().toString())) {
            username.setError("กรุณากรอกชื่อผู้ใช้");
            username.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password.getText().toString())) {
            password.setError("กรุณากรอกรหัสผ่าน");
            password.requestFocus();
            return;
        }

        // The dialog goes up before the request starts, and every path through the callback takes
        // it down again.
        showProgress();
        Ion.with(getApplicationContext())
                .load(Http.login())
                .setBodyParameter("username", username.getText().toString())
                .setBodyParameter("password", password.getText().toString())
                .as(new TypeToken<JsonGetSuccess>() {})
                .setCallback(new FutureCallback<JsonGetSuccess>() {
                    @Override
                    public void onCompleted(Exception e, JsonGetSuccess result) {
                        // Dismissing first, before the outcome is checked, means a failed request
                        // never leaves the non-cancelable dialog on screen.
                        hideProgress();
                        // e is set when the request or the JSON parse fails. In that case result
                        // is not read, a toast is shown and no id is stored.
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "การเชื่อมต่อมีปัญหา", Toast.LENGTH_SHORT).show();
                        } else if (result.getSuccess()) {
                            // The id is written before HomeActivity starts, so the next time this
                            // screen is created onCreate's check sends the user straight to Home.
                            pm.setCustomerID(result.getCustomerId());
                            startActivity(new Intent(MainActivity.this, HomeActivity.class));
                        } else {
                            // The server answered but success is false: a toast about the wrong
                            // credentials is shown and the stored id is left as it was.
                            Toast.makeText(MainActivity.this, "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Each call builds a new dialog and overwrites pd, so pd holds only the most recent one.
     */
    private void showProgress() {
        pd = new ProgressDialog(this);
        pd.setMessage("กำลังโหลด...");
        // setCancelable(false) keeps the Back key from closing the dialog while the login request
        // runs.
        pd.setCancelable(false);
        pd.show();
    }

    /**
     * pd stays null until the first showProgress call, and dismiss is skipped if the dialog is
     * already gone.
     */
    private void hideProgress() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
