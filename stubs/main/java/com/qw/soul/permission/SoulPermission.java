/*
 * Stand-in for the SoulPermission library, which no registry serves: only what the app calls.
 * It asks the platform; a permission not granted is requested from the activity in front, one
 * request at a time, through a headless fragment that reports the platform's answer.
 * See README.md, "Stand-ins".
 */
package com.qw.soul.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.callbcak.CheckRequestPermissionListener;

import java.util.ArrayDeque;
import java.util.Queue;

public class SoulPermission {

    private static SoulPermission instance;

    private final Application application;
    private final Queue<RequestFragment> requests = new ArrayDeque<>();
    private Activity topActivity;

    public static void init(Application application) {
        instance = new SoulPermission(application);
    }

    /**
     * Returns null until init is called, unlike the SoulPermission library, whose getInstance
     * creates the instance on first use.
     */
    public static SoulPermission getInstance() {
        return instance;
    }

    private SoulPermission(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                topActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (topActivity == activity) {
                    topActivity = null;
                    requests.clear();
                }
            }
        });
    }

    public void checkAndRequestPermission(String permission, CheckRequestPermissionListener listener) {
        if (ContextCompat.checkSelfPermission(application, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionOk(new Permission(permission, false));
            return;
        }
        RequestFragment request = new RequestFragment();
        request.permission = permission;
        request.listener = listener;
        requests.add(request);
        if (requests.size() == 1) {
            ask();
        }
    }

    private void ask() {
        if (!requests.isEmpty() && topActivity instanceof FragmentActivity) {
            ((FragmentActivity) topActivity).getSupportFragmentManager().beginTransaction()
                    .add(requests.peek(), null).commitNowAllowingStateLoss();
        }
    }

    public void goApplicationSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", application.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    /** Asks for one permission once it is added to the activity, and reports the answer. */
    public static class RequestFragment extends Fragment {
        String permission;
        CheckRequestPermissionListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(new String[]{permission}, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            instance.requests.remove(this);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionOk(new Permission(permission, false));
            } else {
                listener.onPermissionDenied(new Permission(permission,
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)));
            }
            instance.ask();
        }
    }
}
