package com.melsavik.workoutlog;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Copies the database file for the local and cloud backups and restores. Before a restore the
 * live file is copied to the temporary file, which restoreTempDb puts back when the import fails.
 */
public class DBExportImport {

    private static final String TAG = "SWL.DBExportImport";

    /**
     * Backs up the live database before a schema update to workoutlog/workoutlog.bak in the
     * app's external files directory.
     */
    public static boolean exportDbUpdate(File database, Context context) {
        File exportDir = new File(context.getExternalFilesDir(null), "workoutlog");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        try {
            copy(new FileInputStream(database), new FileOutputStream(new File(exportDir, "workoutlog.bak")));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "exportDbUpdate: " + e);
            return false;
        }
    }

    /**
     * Puts the pre-import copy back in place of the live database.
     */
    public static void restoreTempDb(File database, File tmp) {
        try {
            copy(new FileInputStream(tmp), new FileOutputStream(database));
        } catch (IOException e) {
            Log.e(TAG, "restoreTempDb: " + e);
        }
    }

    /**
     * Writes the live database to the document the user picked.
     */
    public static boolean exportDb(File database, Uri uri, Context context) {
        try {
            copy(new FileInputStream(database), context.getContentResolver().openOutputStream(uri, "w"));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "exportDb: " + e);
            return false;
        }
    }

    /**
     * Keeps a copy of the live database in tmp, then replaces it with the picked document.
     */
    public static boolean restoreDb(Uri uri, File database, File tmp, Context context) {
        try {
            if (database.exists()) {
                copy(new FileInputStream(database), new FileOutputStream(tmp));
            }
            copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(database));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "restoreDb: " + e);
            if (tmp.exists()) {
                restoreTempDb(database, tmp);
            }
            return false;
        }
    }

    /**
     * Uploads the database file for the user as multipart form data (parts username and dbfile)
     * to the backup URL. Returns whether the server answered "success".
     */
    public static boolean doFileUpload(Context context, String username, File database, Resources res) {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(res.getString(R.string.backupURL)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            try (DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream())) {
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"username\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write(username.getBytes(StandardCharsets.UTF_8));
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"dbfile\";filename=\"workoutlog.db\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                try (FileInputStream fileInputStream = new FileInputStream(database)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = fileInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                }
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                outputStream.flush();
            }

            if (conn.getResponseCode() != 200) {
                return false;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            String input = br.readLine();
            br.close();
            return "success".equals(input);
        } catch (Exception e) {
            Log.e(TAG, "doFileUpload: " + e);
            return false;
        }
    }

    /**
     * Downloads the user's cloud backup (form select=download&username) and writes it over the
     * live database, after keeping a copy of it in tmp. A non-200 answer (404 when the user has no
     * backup) leaves the database as it was.
     */
    public static boolean doFileDownload(Context context, String username, File database, File tmp, Resources res) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(res.getString(R.string.backupURL)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            String query = "select=download&username=" + URLEncoder.encode(username, "UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(query.getBytes(StandardCharsets.UTF_8));
            os.close();

            if (conn.getResponseCode() != 200) {
                return false;
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            copy(conn.getInputStream(), file);

            if (database.exists()) {
                copy(new FileInputStream(database), new FileOutputStream(tmp));
            }
            FileOutputStream out = new FileOutputStream(database);
            file.writeTo(out);
            out.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "doFileDownload: " + e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
