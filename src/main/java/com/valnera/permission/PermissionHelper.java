/*
 * Provides static checks for runtime permissions and the GPS provider. Runtime permissions exist
 * only from API 23, so below Android M the checks treat every permission as granted.
 */
package com.valnera.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Returns true when GPS is off on a device that needs it, meaning Android O or later or one of
     * the three listed manufacturers. It returns false for every other device, whatever the GPS
     * state.
     */
    public static boolean checkBLEOpenGPS(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || Build.MANUFACTURER.toLowerCase().equals("vivo")
                || Build.MANUFACTURER.toLowerCase().equals("oppo") || Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else return false;
    }

    /**
     * Returns the denied permissions in input order. The list is always empty below M.
     */
    public static List<String> checkPermissions(Context context, String[] permissions) {
        List<String> lst = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                    lst.add(permission);
                }
            }
        }
        return lst;
    }

    public static boolean checkPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Reports the GPS state directly, the opposite sense to checkBLEOpenGPS, and does not check
     * the version or the manufacturer.
     */
    public static boolean checkGPS(Context context) {
        //首先获取定位信息的管理者LocationManager
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
