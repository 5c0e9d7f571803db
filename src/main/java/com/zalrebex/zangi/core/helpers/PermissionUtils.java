package com.zalrebex.zangi.core.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Runtime permissions by request code. Each code stands for the permissions one feature needs:
 * 1001 calls (microphone), 1007 files (storage), 1009 video calls (camera and microphone).
 */
public class PermissionUtils {

    public interface PermissionResultListener {
        /**
         * permissions pairs each requested permission with whether it is granted;
         * allPermissionsAllowed is true when all are.
         */
        void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean allPermissionsAllowed);
    }

    private static final String FRAGMENT_TAG = "com.bibimessenger.bibi.PERMISSION_REQUEST";

    private static final SparseArray<PermissionResultListener> pendingListeners = new SparseArray<>();

    static String[] permissionsFor(int requestCode) {
        switch (requestCode) {
            case 1001:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case 1007:
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 1009:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            default:
                return new String[0];
        }
    }

    /**
     * Returns true when the permissions of requestCode are already granted. Otherwise returns
     * false and, when request is true and context is an activity, asks the user for them; the
     * listener then gets the answer.
     */
    public static boolean checkPermission(Context context, int requestCode, boolean request, PermissionResultListener listener) {
        String[] permissions = permissionsFor(requestCode);
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request && context instanceof FragmentActivity) {
            pendingListeners.put(requestCode, listener);
            FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
            RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
            if (fragment == null) {
                fragment = new RequestFragment();
                manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
            }
            fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
        return false;
    }

    static void deliver(int requestCode, String[] permissions, int[] grantResults) {
        PermissionResultListener listener = pendingListeners.get(requestCode);
        pendingListeners.remove(requestCode);
        if (listener == null) {
            return;
        }
        ArrayList<Pair<String, Boolean>> results = new ArrayList<>();
        boolean allGranted = permissions.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            results.add(new Pair<>(permissions[i], granted));
            allGranted &= granted;
        }
        listener.onResult(results, allGranted);
    }

    /**
     * A fragment without a view that receives the answer to a permission request on behalf of
     * checkPermission's caller.
     */
    public static class RequestFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            deliver(requestCode, permissions, grantResults);
        }
    }
}
