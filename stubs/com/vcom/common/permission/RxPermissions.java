// Stand-in for the maker's com.vcom.common.permission.RxPermissions: checks runtime permissions and asks
// the user for the missing ones (through a headless fragment on the calling Activity), emitting
// true when all of them are granted.
package com.vcom.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RxPermissions {
    private static final String FRAGMENT_TAG = "RxPermissionsRequest";
    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    /** Whether the permission is granted. */
    public boolean hasPermission_(String permission) {
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            if (!hasPermission_(p)) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        if (!(context instanceof Activity)) {
            return Observable.just(false);
        }
        PublishSubject<Boolean> subject = PublishSubject.create();
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[missing.size()]);
        fragment.subject = subject;
        FragmentManager fm = ((Activity) context).getFragmentManager();
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        return subject;
    }

    /** Asks for the permissions once it is attached and reports the answer. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        PublishSubject<Boolean> subject;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, 42);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (subject != null) {
                subject.onNext(granted);
                subject.onCompleted();
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
