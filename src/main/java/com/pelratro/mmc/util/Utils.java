/*
 * Static helpers for strings, alerts, toasts, time formatting, account checks, device and package
 * data, and bitmap decoding. Most of them reach app resources and services through the shared
 * MyMusicCloud instance instead of a Context passed in.
 */
package com.pelratro.mmc.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.persistence.model.ListModel;
import com.pelratro.mmc.view.dialog.Alert;

import java.util.Currency;
import java.util.List;

/**
 * Small helpers shared by the app. They use the application as their Context, so they may be
 * called from any thread unless noted.
 */
public final class Utils {

    private Utils() {
    }

    public static String getString(int resId) {
        return MyMusicCloud.getInstance().getString(resId);
    }

    /**
     * Logs the exception under the given place name; never rethrows.
     */
    public static void handleException(String where, Exception ex) {
        Log.e("MyMusicCloud", where, ex);
    }

    /**
     * Must be called on the UI thread of the activity.
     */
    public static void showAlert(Activity activity, String message) {
        new Alert(activity, message).show();
    }

    /**
     * Posted to the main thread, because callers include network threads.
     */
    public static void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyMusicCloud.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Formats seconds as minutes and two-digit seconds, for example 185 gives "3:05".
     */
    public static String secondsAsTime(int seconds) {
        // Integer division gives the whole minutes and % gives the leftover seconds, which %02d
        // pads to two digits. So 65 gives "1:05", and 3600 gives "60:00" because there is no hour
        // field.
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isValidEmail(String email) {
        // Matches the platform's EMAIL_ADDRESS pattern against the whole string; a null email
        // throws.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The currency symbol for a currency code, for example "USD" gives "$" in a US locale.
     */
    public static String getSymbol(String currencyCode) {
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // code, and NullPointerException for null.
        return Currency.getInstance(currencyCode).getSymbol();
    }

    public static boolean isFacebookUser() {
        // Requires a logged user, because the result of getLoggedUser() is used without a check.
        String token = MyMusicCloud.getInstance().getLoggedUser().getFacebookToken();
        // A token made only of spaces counts as absent, the same as null; isGoogleUser applies the
        // same test to the Google token.
        return token != null && !token.trim().equals("");
    }

    public static boolean isGoogleUser() {
        String token = MyMusicCloud.getInstance().getLoggedUser().getGoogleToken();
        return token != null && !token.trim().equals("");
    }

    public static boolean hasCloudItems(List<ListModel> models) {
        // Returns at the first cloud item; an empty list gives false.
        for (ListModel model : models) {
            if (model.isCloud()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Android id of the device. Where there is none, the hardware serial is used instead.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(MyMusicCloud.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : Build.SERIAL;
    }

    /**
     * Returns "" if the package cannot be read.
     */
    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : "";
    }

    /**
     * Returns 0 if the package cannot be read.
     */
    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    /**
     * Turns a NameNotFoundException for the app's own package into null, which the two version
     * getters map to "" and 0.
     */
    private static PackageInfo getPackageInfo() {
        try {
            return MyMusicCloud.getInstance().getPackageManager().getPackageInfo(MyMusicCloud.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Screen width in pixels.
     */
    public static int getDisplayWidth() {
        return MyMusicCloud.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Decodes the image file, subsampled by a power of two so that it is still at least width x
     * height. Returns null if the file cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the image size into outWidth and outHeight; no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // Doubles the factor while the next halving would still meet both bounds. For example, a
        // 4000x3000 image with bounds 1000x700 gives 2, then 4 (1000x750), and stops before 8
        // (500x375).
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }

        // Fresh Options turn inJustDecodeBounds back off, so the second pass decodes the pixels at
        // the chosen sample size.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
