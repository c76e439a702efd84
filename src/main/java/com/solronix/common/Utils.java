/*
 * Static helpers for an Android app: reading a Wi‑Fi MAC address and hotspot state, formatting
 * money, distances, yyyyMMdd dates and minute counts as Korean‑locale strings, capturing, scaling,
 * fading, saving and sample‑decoding bitmaps, animating a progress bar, and picking the newest
 * last‑known location. The methods share no state beyond the TAG log label and the fixed MAC
 * constant, and each builds its own formatter, Random or Options object per call. getMACAddress
 * hands off to getWifiMacAddress_6 whenever a source yields the fixed MAC, and both decode helpers
 * size their sampling through calculateInSampleSize with a 512x300 target. Many methods catch and
 * log failures and return "", -1, 0, false or null instead of throwing.
 */
package com.solronix.common;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.solronix.finemileagelog.Environment;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.network.NetworkException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Utils {
    private static final String TAG = "Utils";

    private static final String MAC_OF_ANDROID_6 = "020000000000";	// Android 6.0 이상에서 반환되는 고정 Mac

    /**
     * The MAC held by Environment wins when it is non-empty, and WifiManager is asked only
     * otherwise. From either source, the fixed MAC_OF_ANDROID_6 value is swapped for the wlan0
     * hardware address, which can itself be "". The result is uppercase hex with no separators,
     * and a null WifiInfo MAC raises NetworkException with ERROR_GET_MAC_ADDRESS.
     */
    public static String getMACAddress(Context context) throws NetworkException {

        Environment env = new Environment(context);
        String mac_SYSTEM = env.getDefaultDeviceMacaddress();
        // TextUtils.isEmpty is true for both null and "", so either one means no stored MAC and
        // control falls through to WifiManager.
        if ( !TextUtils.isEmpty(mac_SYSTEM) ) {
            if ( mac_SYSTEM.equals(MAC_OF_ANDROID_6) ) {
                String mac_Android_6 = getWifiMacAddress_6();
                Log.i(TAG, "[getMACAddress] Android6 Mac found : " + mac_Android_6);
                return mac_Android_6;
            }
            else {
                Log.i(TAG, "[getMACAddress] mac_SYSTEM : " + mac_SYSTEM);
                return mac_SYSTEM;
            }
        }

        WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

        if(info.getMacAddress() == null)
            throw new NetworkException(NetworkException.FineError.ERROR_GET_MAC_ADDRESS, "");

        // Colons are stripped and letters uppercased so the value can be compared with
        // MAC_OF_ANDROID_6, e.g. "a4:5e:60:0c:11:22" becomes "A45E600C1122".
        String mac = info.getMacAddress().replaceAll(":", "").toUpperCase(Locale.KOREA);

        if (mac.equals(MAC_OF_ANDROID_6)) { // Marshmallow
            String mac_Android_6 = getWifiMacAddress_6();
            Log.i(TAG, "[getMACAddress] mac_Android_6 : " + mac_Android_6);
            return mac_Android_6;
        }
        else {
            Log.i(TAG, "[getMACAddress] mac_SYSTEM : " + mac);
            return mac;
        }

    }

    /**
     * Walks the network interfaces and uses only the first one named wlan0 (case-insensitive),
     * because the loop returns on it. The result is "" when there is no such interface, when it
     * has no hardware address, or when any exception is thrown.
     */
    public static String getWifiMacAddress_6() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macHex = new StringBuilder();
                // For a byte, %X prints the unsigned value, so the byte -92 yields "A4" and not a
                // sign-extended "FFFFFFA4".
                for (byte b : macBytes) {
                    macHex.append(String.format("%02X:", b));
                }

                if (macHex.length() > 0) {
                    macHex.deleteCharAt(macHex.length() - 1);
                }
                // All separators are removed here, so "A4:5E:60:0C:11:22" is returned as
                // "A45E600C1122", matching the form getMACAddress produces.
                String mac_Android_6 = macHex.toString().replaceAll(":", "").toUpperCase(Locale.KOREA);
                return mac_Android_6;
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Reads the access-point state through reflection, and any failure such as a missing method, a
     * security error or a null result ends in false.
     */
    public static boolean isHotspotEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int i;
        try {
            // the hotspot's state (the platform's hidden call): 13, or 3 on older platforms, is enabled
            i = ((Integer) wm.getClass().getMethod("getWifiApState").invoke(wm)) % 10;
        } catch (Exception e) {
            return false;
        }

        // After the modulo both state codes collapse to one value: 13 % 10 = 3 and 3 % 10 = 3.
        if (i == 3)
            return true;
        else
            return false;
    }


    /**
     * Groups thousands with the pattern "#,###", so 1234567 becomes "1,234,567", using the default
     * locale's grouping symbol.
     */
    public static String formatWon(long won) {
        DecimalFormat formatter = new DecimalFormat("#,###");
        String formatted = formatter.format(won);

        return formatted;
    }

    /**
     * Converts and rounds to two decimals, so 1234 m gives "1.23". Locale.KOREA keeps '.' as the
     * decimal separator whatever the device locale is.
     */
    public static String meterToKilometers(long meters) {

        return String.format(Locale.KOREA, "%.2f", meters * 0.001);
    }

    /**
     * Pads the whole-kilometre part to at least two digits, so 5000 m gives "05.00". Once that
     * part reaches three digits only the first decimal digit is kept, cut rather than rounded, so
     * 123456 m gives "123.46", which becomes "123.4".
     */
    public static String meterToKilometers4(long meters){
        //0.00 로 리턴
        String formatted = String.format(Locale.KOREA, "%.2f", meters * 0.001);
        // The split relies on the '.' that Locale.KOREA guarantees in the line above, so parts
        // always has an index 1.
        String[] parts = formatted.split("\\.");
        String integerPart = String.format(Locale.KOREA, "%02d",Integer.valueOf(parts[0]));
        String decimalPart = parts[1];
        if(integerPart.length()>2){
            decimalPart = decimalPart.substring(0, 1);
        }
        return integerPart+"."+decimalPart;
    }

    /**
     * Rounds through a two-decimal string before parsing, so 1236 m gives "1.24" and then 1.24f.
     */
    public static float meter2Kilometers(long meters) {

        String formatted = String.format(Locale.KOREA, "%.2f", meters * 0.001);

        return Float.parseFloat(formatted);
    }

    /**
     * The signs of min and max are ignored: nextInt gives 0..|min|+|max|, shifted down by |min|.
     * For min=-3 and max=5 that is nextInt(9), 0..8, which becomes -3..5.
     */
    public static int getRandom(int min, int max) {

        return new Random().nextInt(Math.abs(min)+Math.abs(max)+1) - Math.abs(min);
    }

    /**
     * getActualMaximum on DATE gives the length of the month that contains date, in the default
     * time zone, e.g. 30 for any day in a 30-day month.
     */
    public static int getLastDayOfMonth(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        return calendar.getActualMaximum(Calendar.DATE);
    }

    /**
     * Characters at index 4 and 5 of the trimmed text are parsed, so a month field "08" gives 8.
     * Null or empty input gives 0, fewer than six characters throws
     * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public static int getMonth(String date) {	// 날짜 형식(YYYYmmdd)

        if ( TextUtils.isEmpty(date) )
            return 0;

        String strMonth = date.trim().substring(4, 6);
        int nMonth = Integer.parseInt(strMonth);

        return nMonth;
    }

    /**
     * Inserts dots after the year and month, so yyyyMMdd becomes yyyy.MM.dd. The text is not
     * trimmed, needs at least eight characters, and anything past index 7 is dropped.
     */
    public static String getDateString(String date) {
        if ( TextUtils.isEmpty(date) )
            return "";

        return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8);
    }

    /**
     * Parses everything from index 6 to the end of the trimmed text, so the input must end right
     * after the two day digits.
     */
    public static int getDay(String date) {	// 날짜형식(YYYYmmdd)

        if ( TextUtils.isEmpty(date) )
            return 0;

        String strDay = date.trim().substring(6);
        int nDay = Integer.parseInt(strDay);

        return nDay;
    }

    /**
     * Parses yyyyMMdd, formats the short Korean weekday name and maps it to 0 for Sunday through 6
     * for Saturday, which equals Calendar.DAY_OF_WEEK minus 1. Empty input, a parse failure or an
     * unmatched name gives -1.
     */
    public static int getWeek(String date) {	// 날짜형식(YYYYmmdd)

        if ( TextUtils.isEmpty(date) )
            return -1;

        // SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls into the
        // next month instead of failing to parse.
        SimpleDateFormat transFormatStart = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        Date dateSt = null;                    // 날짜형으로 데이터 담을 변수
        try {
            dateSt = transFormatStart.parse(date);
            SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.KOREA); // 요일 형태로
            String day = sdf.format(dateSt);

            if (day.equalsIgnoreCase("일")) {
                return 0;
            } else if (day.equalsIgnoreCase("월")) {
                return 1;
            } else if (day.equalsIgnoreCase("화")) {
                return 2;
            } else if (day.equalsIgnoreCase("수")) {
                return 3;
            } else if (day.equalsIgnoreCase("목")) {
                return 4;
            } else if (day.equalsIgnoreCase("금")) {
                return 5;
            } else if (day.equalsIgnoreCase("토")) {
                return 6;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Uses the same lenient parse as getWeek but returns the Korean short weekday name itself, or
     * "" for empty or unparsable input.
     */
    public static String getWeekDay(String date) {	// 날짜형식(YYYYmmdd)

        if ( TextUtils.isEmpty(date) )
            return "";

        SimpleDateFormat transFormatStart = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        Date dateSt = null;                    // 날짜형으로 데이터 담을 변수
        try {
            dateSt = transFormatStart.parse(date);
            SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.KOREA); // 요일 형태로
            String day = sdf.format(dateSt);
            return day;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Splits a minute count into days, leftover hours and leftover minutes, and appends only the
     * non-zero units with Korean suffixes. For 1530: 1530/1440 gives 1 day, 25-24 gives 1 hour,
     * and 1530-25*60 gives 30 minutes, so the result is "1일1시간30분". An input of 0 gives "".
     */
    public static String minutesToString(long minutes) {
        int days = (int) TimeUnit.MINUTES.toDays(minutes);
        long hours = TimeUnit.MINUTES.toHours(minutes) - (days *24);
        long minute = TimeUnit.MINUTES.toMinutes(minutes) - (TimeUnit.MINUTES.toHours(minutes)* 60);
        long second = TimeUnit.MINUTES.toSeconds(minutes) - (TimeUnit.MINUTES.toMinutes(minutes) *60);

        String value = "";

        if(days > 0)
            value = days + "일";

        if(hours > 0)
            value += hours + "시간";

        if(minute > 0)
            value += minute + "분";

        if(second > 0)
            value += second + "초";

        return value;
    }

    /**
     * Builds "HH:mm" from the hours left after whole days and the minutes left after whole hours,
     * each zero-padded. Days are dropped, so 1530 gives "01:30" and 0 gives "00:00".
     */
    public static String minutesToColonString(long minutes){
        int days = (int) TimeUnit.MINUTES.toDays(minutes);
        long hours = TimeUnit.MINUTES.toHours(minutes) - (days *24);
        long minute = TimeUnit.MINUTES.toMinutes(minutes) - (TimeUnit.MINUTES.toHours(minutes)* 60);

        String value = "";

        if(hours > 0) {
            if(hours < 10)
                value += "0"+hours+":";
            else
                value += hours+":";

        }else{
            value += "00:";
        }

        if(minute > 0) {
            if(minute < 10)
                value += "0"+minute;
            else
                value += minute;
        }else{
            value +="00";
        }

        return value;
    }

    /**
     * A null bitmap gives back null, and the true flag turns on bilinear filtering while resizing.
     */
    public static Bitmap scaledBitmap(Bitmap bitmap, int width, int height) {

        if (bitmap == null)
            return null;

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Renders the view through its drawing cache and returns a bitmap detached from that cache,
     * scaled only when both target sizes differ from -1. A null view gives null.
     */
    public static Bitmap capturePage( final ViewGroup view, int scaledWidth, int scaledHeight) {

        if (view == null)
            return null;

        view.setDrawingCacheEnabled(true);

        if (view.getDrawingCache() == null) {

            view.setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_LOW);
            // UNSPECIFIED specs let the view take its natural size, and the layout call then gives
            // it that size, so getWidth and getHeight are set before the bitmap is created.
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(measuredWidth, measuredHeight);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            final Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(bm);
            view.draw(canvas);
        }
        Bitmap bitmap = view.getDrawingCache();

        if (scaledWidth != -1 && scaledHeight != -1)
            bitmap = scaledBitmap(bitmap, scaledWidth, scaledHeight);
        else
            bitmap = bitmap.copy(bitmap.getConfig(), false);	// the cache's own bitmap is recycled below

        // Turning the drawing cache off releases the cache's bitmap, which is why a scaled result
        // or a copy is taken first.
        view.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Save bitmap to file.
     * @param bitmap
     * @param imageFile
     */
    public static void saveBitmapToFile(Bitmap bitmap, File imageFile) {

        // Writes the image as PNG, where the quality argument of 100 has no effect because PNG is
        // lossless. Any failure is only printed, so the caller cannot tell whether the file was
        // written.
        OutputStream outputStream = null;

        try {
            imageFile.createNewFile();
            outputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                // The stream is closed in finally so the file handle is released even if compress
                // throws.
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A mutable input is faded in place and returned itself, while an immutable one is first
     * copied to a mutable ARGB_8888 bitmap. DST_IN multiplies each pixel's alpha by the colour's
     * alpha, so opacity 128 roughly halves it.
     */
    public static Bitmap adjustOpacity(Bitmap bitmap, int opacity)
    {
        Bitmap mutableBitmap = bitmap.isMutable()
                ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        // Only the low 8 bits of opacity become the alpha (300 & 0xFF = 44), and the RGB part is
        // zero because DST_IN ignores source colour.
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    /**
     * Formats the current moment in the default time zone as a four-digit year and parses it back
     * into an int.
     */
    public static int getThisYear() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy",Locale.KOREA);
        Date d = Calendar.getInstance().getTime(); // 현재 날짜/시간 등의 각종 정보 얻기
        return Integer.valueOf(sdf.format(d));
    }




    /**
     * On API 11 and above the progress property is animated from its current value to the target
     * over 500 ms while slowing down, and older platforms set it at once. The lint suppression
     * covers ObjectAnimator, which needs API 11.
     */
    @SuppressLint("NewApi")
    public static void updateProgressbarSmoothly(ProgressBar progBar, int progress) {

        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator progressAnimation = ObjectAnimator
                    .ofInt(progBar, "progress", progress);
            progressAnimation.setDuration(500);
            progressAnimation.setInterpolator(new DecelerateInterpolator());
            progressAnimation.start();
        } else {
            progBar.setProgress(progress);
        }
    }

    /**
     * Removes every dot and parses the remaining digits, so "1.2.3" gives 123. Empty input, or
     * anything left that is not all digits, gives -1.
     */
    public static int getVersionNum(String version) {

        if ( TextUtils.isEmpty(version) )
            return -1;

        String tmpString = version.replaceAll("\\.", "").trim();

        if ( TextUtils.isDigitsOnly(tmpString) )
            return Integer.parseInt(tmpString);

        return -1;
    }

    /**
     * Writes the image as JPEG at quality 100 and does nothing when bitmap or file is null.
     * FileOutputStream creates a missing file, and a FileNotFoundException is only printed.
     */
    public static void BitmapToFile(Bitmap bitmap, File file){
        FileOutputStream fos = null;
        if(bitmap != null && file != null) {
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns true only for exact, case-sensitive names boot_1.png through boot_7.png. fileName
     * must be non-null or equals throws NullPointerException.
     */
    public static boolean isDefaultBootImage(String fileName,long fileSize) {

        if ( fileName.equals("boot_1.png") )
        {
                return true;
        }

        if ( fileName.equals("boot_2.png") )
        {
                return true;
        }

        if ( fileName.equals("boot_3.png") )
        {
                return true;
        }

        if ( fileName.equals("boot_4.png") )
        {
                return true;
        }

        if ( fileName.equals("boot_5.png") )
        {
                return true;
        }

        if ( fileName.equals("boot_6.png") )
        {
                return true;
        }

        if ( fileName.equals("boot_7.png") )
        {
                return true;
        }

        return false;
    }

    /**
     * Decodes in two passes: the bounds-only pass fills outWidth and outHeight without allocating
     * pixels, then the real pass uses the chosen sample size. The result is null when the file
     * cannot be decoded.
     */
    public static Bitmap decodeSampleBitmapFromFile(String pathName)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calculateInSampleSize(options, 512, 300);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Uses the same two-pass sampling as the file variant, reading from the resources of the
     * context that FineRemoconApp.getContext() returns.
     */
    public static Bitmap decodeSampleBitmapFromResource(int resId)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(FineRemoconApp.getContext().getResources(), resId, options);

        options.inSampleSize = calculateInSampleSize(options, 512, 300);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(FineRemoconApp.getContext().getResources(), resId, options);
    }

    /**
     * Doubles a power-of-two factor while both halved dimensions, divided by it, stay above the
     * targets. For 2048x1200 against 512x300, the halves are 1024x600: factor 1 passes (600>300
     * and 1024>512) and becomes 2, then 600/2=300 is not above 300, so 2 is returned. If the image
     * is at most the target size in both dimensions, or its size is unknown, the factor stays 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    /**
     * Broadcasts a media-scanner request with a file Uri for imagePath, so that the image gets
     * indexed and appears in gallery apps.
     */
    public static void galleryAddPic(Context context, String imagePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Holds one longitude and latitude pair, in the degrees that Location returns. The fixed
     * serialVersionUID keeps streams written earlier readable after compatible field changes.
     */
    public static class LocationItem implements Serializable {
        private static final long serialVersionUID = 1L;

        public double	nLongitude;
        public double	nLatitude;
    };

    /**
     * Reads the last-known fixes of whichever of the GPS and network providers are enabled,
     * without requesting fresh updates. When both have a fix the one with the later getTime()
     * wins, and a tie goes to the network fix. The result is null when neither provider has a fix.
     * getLastKnownLocation throws SecurityException if the app lacks location permission.
     */
    public static LocationItem getCurrentLocation(Context context) {

        LocationItem currLocation = new LocationItem();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean b_Gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean b_Network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Location glocation = null;
        Location nlocation = null;
        if (b_Gps)
            glocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (b_Network)
            nlocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if ((glocation != null) && (nlocation != null)) {
            Log.e(TAG, "getCurrentLocation is GPS_PROVIDER &  NETWORK_PROVIDER");
            if (glocation.getTime() > nlocation.getTime()) {
                currLocation.nLongitude = glocation.getLongitude();
                currLocation.nLatitude = glocation.getLatitude();
            } else {
                currLocation.nLongitude = nlocation.getLongitude();
                currLocation.nLatitude = nlocation.getLatitude();
            }
        } else if (glocation != null) {
            Log.e(TAG, "getCurrentLocation is GPS_PROVIDER");
            currLocation.nLongitude = glocation.getLongitude();
            currLocation.nLatitude = glocation.getLatitude();
        } else if (nlocation != null) {
            Log.e(TAG, "getCurrentLocation is NETWORK_PROVIDER");
            currLocation.nLongitude = nlocation.getLongitude();
            currLocation.nLatitude = nlocation.getLatitude();
        } else {
            currLocation = null;
            Log.e(TAG, "getCurrentLocation is No");
        }

        if (currLocation != null) {
            Log.e(TAG, "getCurrentLocation : " + currLocation.nLongitude + ", " + currLocation.nLatitude);
        } else {
            Log.e(TAG, "getCurrentLocation is null");
        }

        return currLocation;
    }
}
