package com.valnera.bt.ota;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the firmware server about a light's firmware and downloads it.
 * GET {server}/firmware?clientCode=..&model=.. answers {"fileVersion": "..", "fileName": ".."} for the
 * newest firmware (404 when there is none); GET {server}/firmware/file?clientCode=..&model=..
 * serves that file. Both block: call them off the main thread.
 */
public class OtaUtil {
    //Address of the firmware server; runs and tests point it at this machine
    public static String mServerUrl = System.getProperty("valnera.firmware.server", "http://127.0.0.1:8070");

    private static final int TIMEOUT = 5000;

    /**
     * The newest firmware for this client code and model, or null when the server has none or
     * cannot be reached.
     */
    public static JSONObject getUpdateInfo(String clientCode, String model) {
        HttpURLConnection connection = null;
        try {
            connection = open("/firmware", clientCode, model);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream is = connection.getInputStream()) {
                copy(is, body);
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves the newest firmware for this client code and model at filePath. A failed download
     * leaves no file there.
     */
    public static boolean download(String clientCode, String model, String filePath) {
        HttpURLConnection connection = null;
        File file = new File(filePath);
        File part = new File(filePath + ".part");
        try {
            connection = open("/firmware/file", clientCode, model);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(part)) {
                copy(is, os);
            }
            return part.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String path, String clientCode, String model) throws Exception {
        URL url = new URL(mServerUrl + path + "?clientCode=" + URLEncoder.encode(clientCode, "UTF-8")
                + "&model=" + URLEncoder.encode(model, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static void copy(InputStream is, OutputStream os) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
    }
}
