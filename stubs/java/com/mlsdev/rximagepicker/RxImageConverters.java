/*
 * Stand-in for com.mlsdev.rximagepicker, which no registry here serves: copies a picked image into
 * a file.
 */
package com.mlsdev.rximagepicker;

import android.content.Context;
import android.net.Uri;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RxImageConverters {

    private RxImageConverters() {
    }

    public static Observable<File> uriToFile(Context context, Uri uri, File file) {
        // Copies the image at once when called, unlike the library, whose Observable copies it
        // only when subscribed.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            return Observable.error(e);
        }
        return Observable.just(file);
    }
}
