/*
 * Asks for one runtime permission on behalf of a fragment and reports the outcome through two
 * callbacks. requestPermission runs grantedCallback at once when the permission is already held;
 * otherwise it asks the fragment. The fragment must forward its onRequestPermissionsResult here. A
 * grant runs grantedCallback, and a denial either notifies deniedCallback or, when a rationale is
 * set, shows a dialog offering Retry or Cancel.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import rs.lib.locale.Strings;

/**
 * Implements logic for requesting permission at runtime
 */
public class PermissionRequester {

    private final Activity activity;
    private final Fragment fragment;
    public int requestCode;
    public Runnable grantedCallback;
    public Runnable deniedCallback;
    private final String permission;
    private final String rationale;

    public PermissionRequester(Fragment fragment, int requestCode, Runnable grantedCallback, Runnable deniedCallback, String permission, String rationale) {
        // Captured once at construction; getActivity returns null before the fragment is attached,
        // and both the permission check and the dialog need it.
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.requestCode = requestCode;
        // grantedCallback is run without a null check, while deniedCallback may be null.
        this.grantedCallback = grantedCallback;

        this.permission = permission;
        this.rationale = rationale;
        this.deniedCallback = deniedCallback;
    }

    /*
     * Checks permission availability at call time
     * If permission is already granted - calls grantedCallback
     * Otherwise request permission
     */
    @SuppressLint("NewApi")
    public void requestPermission() {
        if (hasPermission(activity, permission)) {
            grantedCallback.run();
        } else {
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // Below API 23 permissions are granted at install time, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Handles the result of a permission request.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result means the request was interrupted, so neither callback runs.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }

        // Results for other request codes belong to other requesters and are ignored.
        if (requestCode != this.requestCode) return;

        // Only the first result is checked, matching the single permission that was requested.
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            grantedCallback.run();
            return;
        }

        // alert dialog if not informed
        if (rationale == null) {
            notifyDenied();
            return;
        }

        // Retry calls requestPermission again, so the flow can repeat until the user grants the
        // permission or cancels.
        showRationaleDialog();


    }

    private void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = Strings.get(Strings.get("Landscapes"));
        builder.setMessage(Strings.get(rationale))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(Strings.get("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyDenied();
                    }
                })
                .setPositiveButton(Strings.get("Retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void notifyDenied() {
        if(deniedCallback != null) deniedCallback.run();
    }

}
