/*
 * Dumps recent logcat output into a timestamped text file under the shared Downloads directory,
 * and offers helpers around that: wrapping a content body as a named multipart part, guessing a
 * MIME type from a file extension, and logging which installed packages have a launch intent. The
 * constructor keeps the context's PackageManager for the package check and builds an Environment
 * from the same context. The file name and directory path are static, so all instances share them
 * and each save overwrites the values left by the previous one.
 */
package com.solronix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solronix.finemileagelog.Environment;
import com.solronix.network.Command;
import com.solronix.network.MultipartBody;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class AdbLogger {
    private final static String TAG = AdbLogger.class.getSimpleName();
    private static String mFileName;
    private static String mFilePath;
    private final static int FILE_SEARCH_RETRY = 10;

    private Environment mEnvironment;
    private PackageManager packageManager = null;
    private Command commandUpload;

    private Context mContext;

    public AdbLogger(Context context) {
        this.mContext = context;
        packageManager = context.getPackageManager();
        mEnvironment = new Environment(context);
    }

    public synchronized void uploadLogcatFile() {
    }

    private MultipartBody makeBody(String param, AbstractContentBody fileBody) {
        MultipartBody partBody = new MultipartBody();
        partBody.setPartName(param);
        partBody.setPartBody(fileBody);
        return partBody;
    }

    private void saveLogcatToFile(String prefix) {
        try {

            // The name is the prefix, then "_SF_", then the local date and time to the second. Two
            // saves with the same prefix in one second get the same name, and FileWriter
            // truncates, so the later dump replaces the earlier one.
            mFileName = prefix + "_" + "SF" + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date()) + ".txt";
            File sdCard = android.os.Environment.getExternalStorageDirectory();
            File dir = new File(sdCard, android.os.Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            mFilePath = dir.getAbsolutePath();
            File saveFile = new File(dir.getAbsoluteFile(), mFileName);
            // -d dumps the buffer and exits, and -t 1000 keeps only its last 1000 lines, so the
            // read loop below ends at end of stream instead of blocking.
            Process process = Runtime.getRuntime().exec("logcat -t 1000 -d");
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 BufferedWriter bw = new BufferedWriter(new FileWriter(saveFile))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line terminators, so each line gets its newline back here.
                    bw.write(line + "\n");
                }

                // 버퍼를 비우는 함수
                bw.flush();
            } finally {
                process.destroy();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private void checkForLaunchIntent(List<ApplicationInfo> packages) {
        for (ApplicationInfo packageInfo : packages) {
            try {
                // Packages with no launcher activity return null and are skipped. A failure on one
                // package is printed and the loop moves on.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                if (launchIntent != null) {
                    Log.i(TAG, "" + packageInfo.packageName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
