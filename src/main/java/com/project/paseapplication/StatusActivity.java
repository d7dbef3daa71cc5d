/*
 * Loads a status page rendered by the server into a WebView, with the stored customer id as the
 * page's id parameter. Customer 22, for example, gets status.php?id=22, turned into a full URL by
 * Http.webview.
 */
package com.project.paseapplication;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.project.paseapplication.assets.Http;
import com.project.paseapplication.assets.PreferenceManager;

/**
 * Shows the server's status page of the stored customer's bookings.
 */
public class StatusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        PreferenceManager pm = new PreferenceManager(getApplicationContext());
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(Http.webview("status.php?id=" + pm.getCustomerID()));
    }
}
