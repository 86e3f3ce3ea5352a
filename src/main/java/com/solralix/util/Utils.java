/*
 * Stateless static helpers shared across the app: query-string and picture URL building, dp and sp
 * to px, freeing a screen's views, emulator checks, device identifiers, whole-file text reads and
 * writes, app directories, rounded and downscaled bitmaps, relative Chinese times, WebView
 * settings and a one-button dialog. The device readers go through MoneyTreeApplication.app and
 * return "" instead of null or an exception. saveBitmap chains validatePictureSize, getMediaPath
 * and makeFilenameByTime, and every picture URL helper ends in pictureUrl.
 */
package com.solralix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solralix.moneytree.MoneyTreeApplication;
import com.solralix.request.impl.InitRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The app's static helpers for URLs, sizes, device data, files, pictures, times, the
 * WebView and the notice dialog.
 *
 * Picture URLs: a picture is known by its upload key ("mid"/"pid"). Every picture helper builds
 *   http://upload.portal.example/pic/{mid}?w=..&h=..&mode=..&r=..&circle=1&ext=jpg
 * with only the parameters that helper has (w width px, h height px, mode as the caller passes it,
 * r corner radius px, circle=1 for a round picture, ext the caller's suffix without its dot).
 * The server answers GET /pic/{mid} on any host with the stored bytes; resizing is optional.
 */
public class Utils {

    /** Base of every picture URL; see the class comment. */
    private static final String PICTURE_URL = "http://upload.portal.example/pic/";

    /**
     * Appends the params to the URL as its query string ("?" or "&" as needed); names and values are
     * URL-encoded as UTF-8. A null value (e.g. the uid of a user not logged in) is left out.
     */
    public static String buildURL(Map<String, String> params, String url) {
        StringBuilder sb = new StringBuilder(url);
        // With no '?' yet, the first kept pair opens the query, and skipped pairs do not use it
        // up. E.g. params {a=1, b=x y} on "/p?k=0" give "/p?k=0&a=1&b=x+y", in the map's iteration
        // order.
        boolean first = url.indexOf('?') < 0;
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                sb.append(first ? "?" : "&");
                first = false;
                sb.append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this fallback to the raw text
            // is not reached in practice.
            return s;
        }
    }

    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: 10 dp at density 2.75
        // is 27.5, giving 28.
        return (int) (dipValue * scale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        // scaledDensity includes the user's font size setting, so the same sp gives more px when
        // system text is enlarged.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * Drops the pictures of every view under vg and removes the views, so a destroyed screen does
     * not hold its bitmaps. AdapterViews keep their children (they do not support removeAllViews).
     */
    public static void clearViews(ViewGroup vg) {
        // Only grandchildren are removed inside the loop, so vg's own child count and indices stay
        // fixed while iterating; nested groups are emptied depth-first before vg itself.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                clearViews((ViewGroup) child);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(null);
            }
        }
        if (!(vg instanceof AdapterView)) {
            // AdapterView.removeAllViews throws UnsupportedOperationException, hence the check.
            vg.removeAllViews();
        }
    }

    /** True when this device's model is one of the known emulator models (server-replaceable). */
    public static boolean checkModels() {
        String model = Build.MODEL;
        // Exact, case-sensitive match of Build.MODEL; null entries in the list are skipped.
        for (String known : InitRequest.known_emulator_models) {
            if (known != null && known.equals(model)) {
                return true;
            }
        }
        return false;
    }

    /** True when the device properties show an emulator. */
    public static boolean isEmulator(Context context) {
        // One matching build property is enough, and every substring test is case-sensitive.
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.FINGERPRINT.contains("/sdk_")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MODEL.startsWith("sdk_")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("vbox86")) {
            return true;
        }
        // The emulator's radio reports the operator name "Android".
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Calling equalsIgnoreCase on the constant gives false for a null operator name; no
        // TelephonyManager also gives false.
        return tm != null && "Android".equalsIgnoreCase(tm.getNetworkOperatorName());
    }

    public static boolean checkSDCard() {
        // A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and so counts as absent.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The whole text of the file, or "" when it cannot be read. */
    public static String fileRead(String path) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            // readLine strips line ends and they are rejoined with "\n", so "a\r\nb\n" reads back
            // as "a\nb".
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        } catch (Exception e) {
            // A file that cannot be opened gives ""; a failure after some lines were read returns
            // the lines read so far.
            dLog.e("Utils", "fileRead " + path, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return sb.toString();
    }

    /** Replaces the file's content with the text. */
    public static void writeContextToFile(String path, String content) {
        OutputStreamWriter writer = null;
        try {
            // false truncates an existing file and a missing file is created, but a missing parent
            // directory makes the open fail, which is only logged. A null content writes an empty
            // file.
            writer = new OutputStreamWriter(new FileOutputStream(path, false), "UTF-8");
            writer.write(content == null ? "" : content);
        } catch (Exception e) {
            dLog.e("Utils", "writeContextToFile " + path, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Bluetooth MAC address, "" when unknown or not allowed. */
    public static String getBluetoothMac() {
        // Any exception, e.g. a SecurityException for a missing permission, is logged and gives
        // ""; the three readers below follow the same pattern.
        try {
            BluetoothManager manager = (BluetoothManager) MoneyTreeApplication.app
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter != null) {
                return notNull(adapter.getAddress());
            }
        } catch (Exception e) {
            dLog.e("Utils", "getBluetoothMac", e);
        }
        return "";
    }

    /** IMEI (device id), "" when unknown or not allowed. */
    public static String getMobileMei() {
        try {
            TelephonyManager tm = (TelephonyManager) MoneyTreeApplication.app
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return notNull(tm.getDeviceId());
            }
        } catch (Exception e) {
            dLog.e("Utils", "getMobileMei", e);
        }
        return "";
    }

    /** IMSI (subscriber id), "" when unknown or not allowed. */
    public static String getMobileMsi() {
        try {
            TelephonyManager tm = (TelephonyManager) MoneyTreeApplication.app
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // getSubscriberId returns null without a SIM; notNull maps that to "" like every
                // other failure.
                return notNull(tm.getSubscriberId());
            }
        } catch (Exception e) {
            dLog.e("Utils", "getMobileMsi", e);
        }
        return "";
    }

    /** Wifi MAC address, "" when unknown or not allowed. */
    public static String getMobileWifiMacAddress() {
        try {
            WifiManager wm = (WifiManager) MoneyTreeApplication.app.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            if (info != null) {
                return notNull(info.getMacAddress());
            }
        } catch (Exception e) {
            dLog.e("Utils", "getMobileWifiMacAddress", e);
        }
        return "";
    }

    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    /** The app's own directory on external storage (internal files dir when there is none); it exists. */
    public static String getEnviroFilePath(Context context) {
        // getExternalFilesDir creates the directory and returns null when external storage is
        // unavailable; the internal files dir that replaces it always exists.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** Directory for the camera's pictures, under the app's pictures dir on external storage; it exists. */
    public static String getMediaPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
            // The platform does not create this internal fallback, hence mkdirs; the path is
            // returned even if mkdirs fails.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Picture scaled to the given height. */
    public static String getRectHeightPicture(String mid, int height, String suffix) {
        return pictureUrl(mid, "h=" + height, suffix);
    }

    /** Picture cut to width x height; mode as the caller passes it. */
    public static String getRectHeightPicture(String mid, int width, int height, int mode, String suffix) {
        // E.g. width 300, height 200 and mode 1 add "w=300&h=200&mode=1" before ext.
        return pictureUrl(mid, "w=" + width + "&h=" + height + "&mode=" + mode, suffix);
    }

    /** Picture scaled to the given width. */
    public static String getRectWidthPicture(String mid, int width, String suffix) {
        return pictureUrl(mid, "w=" + width, suffix);
    }

    /** Picture scaled to the given width with corners of the given radius. */
    public static String getRonudAnglePicture(String mid, int width, int radius, String suffix) {
        return pictureUrl(mid, "w=" + width + "&r=" + radius, suffix);
    }

    /** Round picture of the given width; mode as the caller passes it. */
    public static String getCirclePicture(String mid, int width, int mode, String suffix) {
        // circle=1 comes after mode, as in "w=100&mode=2&circle=1&ext=png".
        return pictureUrl(mid, "w=" + width + "&mode=" + mode + "&circle=1", suffix);
    }

    /**
     * Builds PICTURE_URL + the URL-encoded mid + "?" + the size params + "&ext=" + the suffix.
     * E.g. getRectWidthPicture("42", 200, ".jpg") ends in "42?w=200&ext=jpg". A null mid becomes
     * the text "null", and a null suffix gives an empty ext.
     */
    private static String pictureUrl(String mid, String size, String suffix) {
        String ext = suffix == null ? "" : suffix;
        // Only one leading dot is removed, so ".png" and "png" give the same URL.
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return PICTURE_URL + encode(String.valueOf(mid)) + "?" + size + "&ext=" + ext;
    }

    /** A new bitmap: the given one with rounded corners (radius 1/8 of the shorter side). */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // The source is not recycled; the caller owns both bitmaps.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        // E.g. 200 by 120 gives a 15 px corner radius.
        float roundPx = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The opaque rounded rectangle is only a mask: SRC_IN then keeps source pixels only where
        // the mask was drawn, replacing its gray and leaving the corners transparent.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** The placeholder drawable of the resource. */
    @SuppressWarnings("deprecation")
    public static Drawable getPlaceDrawable(int resId, Context context) {
        // The deprecated overload loads the drawable without applying a theme.
        return context.getResources().getDrawable(resId);
    }

    /** "刚刚", "x分钟前", "x小时前", "x天前" (up to 30 days), then the date. time in ms. */
    public static String getBeforeTimeChinese(long time) {
        // A future time gives a negative diff and so "刚刚". Each step divides down and floors: 119
        // s is "1分钟前", 25 h is "1天前", and 30 days or more shows the date.
        long diff = System.currentTimeMillis() - time;
        if (diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff < 60 * 60 * 1000L) {
            return diff / (60 * 1000L) + "分钟前";
        }
        if (diff < 24 * 60 * 60 * 1000L) {
            return diff / (60 * 60 * 1000L) + "小时前";
        }
        // 30*24*60*60 is 2,592,000 as an int, and multiplying by 1000L gives the long
        // 2,592,000,000, which an int could not hold.
        if (diff < 30 * 24 * 60 * 60 * 1000L) {
            return diff / (24 * 60 * 60 * 1000L) + "天前";
        }
        // Uses the device's default time zone, like the other formatters here.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }

    /** Date and time "yyyy-MM-dd HH:mm" of a time in ms. */
    public static String getTimeToData(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    /**
     * Settings the app's pages need. activity is the page's host, for the JS bridge.
     */
    public static void initWebView(WebView webView, Activity activity) {
        WebSettings settings = webView.getSettings();
        // JavaScript, window.open without a user gesture and DOM storage are switched on; wide
        // viewport with overview mode fits a page's width to the screen, and LOAD_DEFAULT follows
        // the HTTP cache headers.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The JS bridge is not registered here: WebFragment adds its own AndroidInteractionEntity
        // with webView.addJavascriptInterface after this call.
    }

    /** File name (without extension) for a picture taken at the given time. */
    public static String makeFilenameByTime(long time) {
        // Locale.US keeps the digits ASCII; the millisecond part makes names taken in the same
        // second differ, though two calls in the same millisecond give the same name.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
    }

    /**
     * Scales the picture down to fit the screen and writes it compressed to a new file in the media
     * dir (same format: PNG for .png, JPEG otherwise). Returns the new file's path, or the given
     * path when the picture cannot be read or written.
     */
    public static String saveBitmap(String path) {
        int maxWidth = MoneyTreeApplication.screenwidth;
        int maxHeight = MoneyTreeApplication.screenheight;
        BitmapFactory.Options opts = validatePictureSize(path);
        // No readable picture, or a screen size not yet set (zero), returns the path untouched.
        if (opts == null || maxWidth <= 0 || maxHeight <= 0) {
            return path;
        }
        int sample = 1;
        // Finds the largest power-of-two sample that still keeps both decoded sides at least the
        // screen size. E.g. a 4000 by 3000 picture on a 720 by 1280 screen: 2000 by 1500 still
        // covers both sides, 1000 by 750 does not, so sample is 2.
        while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, decode);
        if (bitmap == null) {
            return path;
        }
        // An exact scale then fits the bitmap inside the screen: min(720/2000, 1280/1500) = 0.36,
        // so 2000 by 1500 becomes 720 by 540; a bitmap already inside the screen is kept as is.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the same object when the size is unchanged, and
            // recycling it then would destroy the bitmap still in use.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        // Any path ending in png, case ignored, keeps PNG; everything else is written as JPEG.
        boolean png = path.toLowerCase(Locale.US).endsWith("png");
        File out = new File(getMediaPath(MoneyTreeApplication.app),
                makeFilenameByTime(System.currentTimeMillis()) + (png ? ".png" : ".jpg"));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            // PNG is lossless, so 85 only affects JPEG.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            return out.getAbsolutePath();
        } catch (Exception e) {
            dLog.e("Utils", "saveBitmap " + path, e);
            return path;
        } finally {
            // Runs after compress and before either return, so the bitmap is freed on success and
            // on failure alike.
            bitmap.recycle();
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** The picture's size (outWidth/outHeight) without decoding it; null when it is no picture. */
    public static BitmapFactory.Options validatePictureSize(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds the call allocates no pixels and returns null; only outWidth and
        // outHeight are filled, and they stay at zero or below for an unreadable file.
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        return opts;
    }

    /**
     * Notice dialog with one "确定" button. showTitle: whether the dialog shows the given title (only the
     * sign-in success notice passes true with its title; every other caller passes false, null).
     */
    public static void showPromoteDialog(Context context, String msg, boolean showTitle, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (showTitle && title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // show needs an Activity context; a dialog built on the application context cannot get a
        // window token.
        builder.show();
    }
}
