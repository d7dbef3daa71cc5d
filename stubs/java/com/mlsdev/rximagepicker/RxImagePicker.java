/*
 * Stand-in for com.mlsdev.rximagepicker, which no registry here serves. It opens no picker: the
 * gallery gives the newest image in the device's Pictures folder (nothing when there is none), and
 * the camera writes a new plain JPEG there and gives that.
 */
package com.mlsdev.rximagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RxImagePicker {

    private RxImagePicker() {
    }

    public static RxImagePicker with(Context context) {
        return new RxImagePicker();
    }

    public Observable<Uri> requestImage(Sources source) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File image = null;
        if (source == Sources.CAMERA) {
            image = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                return Observable.error(e);
            }
        } else {
            File[] files = dir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (file.isFile() && (image == null || file.lastModified() > image.lastModified())) {
                    image = file;
                }
            }
            if (image == null) {
                return Observable.empty();
            }
        }
        return Observable.just(Uri.fromFile(image));
    }
}
