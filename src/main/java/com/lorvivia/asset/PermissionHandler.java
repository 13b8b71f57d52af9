/*
 * Obtains READ_EXTERNAL_STORAGE for a fragment, with the permitted work supplied by a subclass in
 * onPermissionGranted. ensurePermission first runs that work directly and falls back to
 * showRationale only on a SecurityException. showRationale asks through a dialog and then through
 * the fragment's permission request. The fragment must forward its onRequestPermissionsResult
 * here, and a refusal at either step finishes the host activity.
 */
package com.lorvivia.asset;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.lorvivia.socphotoeff.R;

import java.util.Random;

public abstract class PermissionHandler {

    /**
     * Picked once when the class loads, in the range 0 to 9999, and shared by every instance.
     */
    private static final int requestCode = new Random().nextInt( 10000 );
    private final Context context;
    private final String message;
    private final Fragment fragment;

    public PermissionHandler(Context ctx, Fragment fragment, String message) {
        this.context = ctx;
        this.fragment = fragment;
        this.message = message;
    }

    public void showRationale() {
        // When the permission is already granted, nothing is shown and no callback runs.
        if ( ContextCompat.checkSelfPermission( this.context, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // The dialog cannot be dismissed with back or outside taps, so one of its two buttons
            // decides.
            new AlertDialog.Builder( this.context )
                    .setIcon( R.drawable.ic_launcher )
                    .setTitle( R.string.app_name )
                    .setMessage( this.message )
                    .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.requestPermissions(
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    requestCode
                            );
                        }
                    } )
                    .setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onPermissionDenied();
                        }
                    } )
                    .setCancelable( false )
                    .show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( requestCode == PermissionHandler.requestCode ) {
            // Only the first grant result is read, since a single permission is requested. An
            // empty result, as from a cancelled request, counts as denied.
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                onPermissionGranted();
            } else {
                onPermissionDenied();
            }
        }
    }

    public void ensurePermission() {
        try {
            onPermissionGranted();
        } catch ( SecurityException e ) {
            showRationale();
        }
    }

    public void onPermissionDenied() {
        fragment.getActivity().finish();
    }

    public abstract void onPermissionGranted();
}
