/*
 * Static helpers for checking the camera feature and for preparing images. Each image path scales
 * a bitmap to fit a square box. It then either saves the result to the shared MediaStore image
 * collection and returns its content Uri, or encodes it as JPEG and returns Base64 text. The Uri
 * overloads first load the bitmap through the ContentResolver and then hand it to the Bitmap
 * overloads.
 */
package co.ixmelix.bigchat.bigchat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Utils {
    public static boolean hasCamera(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // FEATURE_CAMERA stands for a back-facing camera, so a device with only a front camera
        // reports false.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static Uri getImageUri(Context inContext, Bitmap inImage, int size) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Matrix m = new Matrix();
        // CENTER scales evenly until the image fits inside size by size, keeping its aspect ratio.
        // With size 100, a 400x200 bitmap gets scale 0.25 and becomes 100x50, and a 50x50 bitmap
        // is enlarged to 100x100.
        m.setRectToRect(new RectF(0, 0, inImage.getWidth(), inImage.getHeight()), new RectF(0, 0, size, size), Matrix.ScaleToFit.CENTER);
        // filter true smooths the scaled pixels. From here on, inImage names the scaled copy.
        inImage = Bitmap.createBitmap(inImage, 0, 0, inImage.getWidth(), inImage.getHeight(), m, true);
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage writes the bitmap into the shared image collection and returns its content
        // Uri as a string, or null when the insert fails.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, null, null);
        return path!=null?(Uri.parse(path)):null;
    }

    public static Uri getImageUri(Context inContext, Uri inUri, int size) {
        Bitmap inImage = null;
        try {
            inImage = MediaStore.Images.Media.getBitmap(inContext.getContentResolver(), inUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An image that can't be read gives a null Uri, as a failed insert does.
        return inImage != null ? getImageUri(inContext, inImage, size) : null;
    }

    public static String getImageBase64(Context inContext, Bitmap inImage, int size) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, inImage.getWidth(), inImage.getHeight()), new RectF(0, 0, size, size), Matrix.ScaleToFit.CENTER);
        // Same fit-inside-a-square scaling as getImageUri, so a 400x200 bitmap with size 100
        // becomes 100x50.
        inImage = Bitmap.createBitmap(inImage, 0, 0, inImage.getWidth(), inImage.getHeight(), m, true);
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();
        // JPEG at quality 100 is still lossy. Base64.DEFAULT wraps lines at 76 characters and ends
        // with a newline, so longer images come back as multi-line text.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public static String getImageBase64(Context inContext, Uri inUri, int size) {
        Bitmap inImage = null;
        try {
            inImage = MediaStore.Images.Media.getBitmap(inContext.getContentResolver(), inUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An image that can't be read gives null.
        return inImage != null ? getImageBase64(inContext, inImage, size) : null;
    }
}
