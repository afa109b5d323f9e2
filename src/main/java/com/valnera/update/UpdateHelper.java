/*
 * Checks for a newer app version, and optionally whether the app is enabled, by reading a JSON
 * response from a server or by scraping the app's store page. Results go out through
 * UpdateNoticeListener. Each check starts a new worker thread: openUrl or Jsoup fetches the page,
 * the JSON or HTML is parsed, and compareVersion compares the found version with the fixed current
 * version 1.3. A newer version is saved through UpdateSp before the listener is called, and every
 * callback arrives on that worker thread. The two skip methods open the store listing, either in
 * the store app or through a web URL.
 */
package com.valnera.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UpdateHelper {
    private Context mContext;
    /**
     * Holds the latest known version and the user's notice preference; it is the same object every
     * caller gets from UpdateSp.getInstance.
     */
    private UpdateSp mUpdateSp;
    /**
     * Set through setUpdateNoticeListener; every check method calls it with no null check, so it
     * must be set before any check starts.
     */
    private UpdateNoticeListener mUpdateNoticeListener;

    /**
     * Shared instance from getInstance; it keeps the Context passed on the first call, and later
     * Contexts are ignored.
     */
    private static UpdateHelper helper;

    public static UpdateHelper getInstance(Context context) {
        if (helper == null) {
            helper = new UpdateHelper(context);
        }
        return helper;
    }

    /**
     * Public, so separate instances can exist beside the shared one, but all of them use the
     * single UpdateSp instance.
     */
    public UpdateHelper(Context context) {
        mContext = context;
        mUpdateSp = UpdateSp.getInstance(context);
    }

    /**
     * Does a blocking GET and returns the body with its line breaks removed, since readLine drops
     * them and the lines are appended directly. Callers run it on a worker thread, because Android
     * rejects network I/O on the main thread. Any failure, including a read stall longer than 2000
     * ms, is printed, and the method returns what was read so far, often an empty string that then
     * fails JSON parsing.
     */
    public String openUrl(String url) {
        StringBuilder html = new StringBuilder();
        HttpURLConnection connection = null;
        InputStream is = null;
        BufferedReader reader = null;
        try {
            URL mURL = new URL(url);
            connection = (HttpURLConnection) mURL.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setReadTimeout(2000);

            is = connection.getInputStream();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return html.toString();
    }

    /**
     * Returns true whenever the system reports any active network, without checking that it is
     * actually connected; any exception gives false.
     */
    public boolean checkNetWork() {
        boolean result = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            result = info != null;
        } catch (Exception ignored) {
        }
        return result;
    }

    public void checkLicense(String url) {

        // When the update source in UpdateSp is "Google", the store page check runs instead of the
        // JSON request, so onCheckEnable is never called on this path.
        if(UpdateSp.mUpdateNetwork == "Google"){
            checkGooglePlayVersion();
        }else {
            new Thread(() -> {
                try {
                    String mString = openUrl(url);
                    final JSONObject objectData = new JSONObject(mString);
                    if (objectData.has("data")) {
                        JSONObject jsonObject = objectData.getJSONObject("data");
                        if (jsonObject.has("androidEnable")) {
                            final String licenseState = jsonObject.getString("androidEnable");
                            // Only the string "1" enables the app; any other value reports false.
                            // If "androidEnable" is absent, no enable callback fires at all.
                            if ("1".equals(licenseState)) {
                                mUpdateNoticeListener.onCheckEnable(true);

                                // Fixed current version that every remote version is compared
                                // against.
                                String version = "1.3";
                                if (jsonObject.has("androidVersion")) {
                                    String androidVersion = jsonObject.getString("androidVersion");
                                    if (compareVersion(version, androidVersion) < 0) {
                                        // Stored before notifying, so a later response without
                                        // "androidVersion" still compares against it in the else
                                        // branch.
                                        mUpdateSp.setLatestVersion(androidVersion);
                                        // Passes the user's stored notice preference, not an
                                        // "update exists" flag; this call is reached only when a
                                        // newer version was found.
                                        mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                                    }
                                } else {
                                    // Falls back to the cached latest version, whose default "1.3"
                                    // compares equal, so nothing is reported until a newer version
                                    // has been stored.
                                    if (compareVersion(version, mUpdateSp.getLatestVersion()) < 0) {
                                        mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                                    }
                                }
                            } else {
                                mUpdateNoticeListener.onCheckEnable(false);
                            }
                        }
                    } else {
                        mUpdateNoticeListener.onCheckEnable(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A network, parse or JSON-key failure is reported as disabled.
                    mUpdateNoticeListener.onCheckEnable(false);
                }
            }).start();
        }


    }

    /**
     * Runs the same version check as checkLicense but ignores "androidEnable"; a failure or a
     * missing "data" object produces no callback.
     */
    public void checkUrlVersion(String url) {

        if(UpdateSp.mUpdateNetwork == "Google"){
            checkGooglePlayVersion();
        }else {
            new Thread(() -> {
                try {
                    String mString = openUrl(url);
                    final JSONObject objectData = new JSONObject(mString);
                    if (objectData.has("data")) {
                        JSONObject jsonObject = objectData.getJSONObject("data");
                        String version = "1.3";
                        if (jsonObject.has("androidVersion")) {
                            String androidVersion = jsonObject.getString("androidVersion");
                            if (compareVersion(version, androidVersion) < 0) {
                                mUpdateSp.setLatestVersion(androidVersion);
                                mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }


    }

    public void checkGooglePlayVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Used when nothing is scraped: "1.0" is older than 1.3, so a failed scrape never
                // reports an update.
                String newVersion = "1.0";
                try {
                    // Requests the English page so that the "Current Version" label text matches,
                    // and allows up to 30 seconds for the fetch.
                    Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + "com.valnera.app.suncsmart" + "&hl=en")
                            .timeout(30000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com")
                            .get();
                    if (doc!=null) {
                        // For each element whose own text contains the label, the text of its
                        // sibling elements is read. The loop keeps overwriting, so the last
                        // sibling of the last match wins.
                        for (Element element :doc.getElementsContainingOwnText("Current Version")) {
                            if (element.siblingElements() != null) {
                                Elements sibElemets = element.siblingElements();
                                for (Element sibElemet : sibElemets) {
                                    newVersion = sibElemet.text();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    // After the error callback, execution still reaches the comparison with "1.0",
                    // which returns 1, so no update notice follows.
                    mUpdateNoticeListener.onGooglePlayError();
                }
                // Example: a scraped "1.4" gives compareVersion("1.3", "1.4") = -1, since 3 < 4,
                // so 1.4 is saved and the listener is notified.
                int compareRet = compareVersion("1.3", newVersion);
                if(compareRet < 0){
                    mUpdateSp.setLatestVersion(newVersion);
                    mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                }
            }
        }).start();
    }


    /**
     * Opens the listing through the market scheme, restricted to the store app's package. It
     * returns false if no activity resolves or if starting it throws.
     */
    public boolean skipGooglePlay(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.valnera.app.suncsmart" ));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(context.getPackageManager()) != null) { //可以接收
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Opens the same listing as an https URL, which any app that handles web links can open; it
     * returns false if none resolves.
     */
    public boolean skipGoogle(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.valnera.app.suncsmart"));  //要打开的网址
            if (intent.resolveActivity(context.getPackageManager()) != null) { //可以接收
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Compares dot-separated numeric versions and returns 1, -1 or 0. A non-numeric or empty
     * segment, as in "1..3", makes Integer.parseInt throw NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        String[] arr1 = version1.split("\\.");
        String[] arr2 = version2.split("\\.");

        int i = 0, j = 0, len1 = arr1.length, len2 = arr2.length;

        // Segments are compared as integers, not text, so "1.10" is newer than "1.3" because 10 >
        // 3.
        while (i < len1 && j < len2) {
            if (Integer.parseInt(arr1[i]) > Integer.parseInt(arr2[j]))
                return 1;
            else if (Integer.parseInt(arr1[i]) < Integer.parseInt(arr2[j]))
                return -1;
            else {
                i++;
                j++;
            }
        }

        // Leftover segments count only when nonzero: "1.3.1" vs "1.3" gives 1, while "1.3.0" vs
        // "1.3" gives 0.
        while (i < len1) {
            if (Integer.parseInt(arr1[i]) != 0)
                return 1;
            else
                i++;
        }

        while (j < len2) {
            if (Integer.parseInt(arr2[j]) != 0)
                return -1;
            else
                j++;
        }

        return 0;
    }

    public void setUpdateNoticeListener(UpdateNoticeListener mUpdateNoticeListener) {
        this.mUpdateNoticeListener = mUpdateNoticeListener;
    }

    /**
     * onCheckEnable reports the license result, onNoticeUpdate fires only for a newer version, and
     * onGooglePlayError reports a failed store page fetch.
     */
    public interface UpdateNoticeListener{
        void onCheckEnable(boolean mEnable);
        void onNoticeUpdate(boolean mIsUpdate);
        void onGooglePlayError();
    }

}
