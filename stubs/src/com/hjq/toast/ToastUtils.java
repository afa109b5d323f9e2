package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A small stand-in for the toast library com.hjq.toast (ToastUtils), over android.widget.Toast:
 * only the calls the app makes. Toasts are shown on the main looper, so worker threads may call it.
 */
public final class ToastUtils {

    private static Application sApplication;
    private static Handler sHandler;

    private ToastUtils() {
    }

    public static void init(Application application) {
        sApplication = application;
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static void show(int id) {
        show(sApplication.getResources().getText(id));
    }

    public static void show(final CharSequence text) {
        Runnable toast = () -> Toast.makeText(sApplication, text, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            sHandler.post(toast);
        }
    }
}
