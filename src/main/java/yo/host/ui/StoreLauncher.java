/*
 * Static helpers that send the user to store pages or other URLs, and that ask the user to remove
 * the free edition when both editions are installed. openFullVersionStore and openHostStorePage
 * both go through openUrl. openUrl fires an ACTION_VIEW intent in a new task, and if no activity
 * can handle it, retries with the full version store page.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.Strings;

import yo.host.model.HostModel;
import yo.host.model.edition.EditionChecker;

public class StoreLauncher {

    /**
     * Returns without showing anything unless the free edition is installed. The dialog cannot be
     * cancelled, so its only button is the way out. That button starts an uninstall request for
     * package yo.app.free and then finishes the given activity.
     */
    public static void showUninstallFreeDialog(final Activity activity) {
        if (!EditionChecker.isFreeEditionInstalled()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String edition = Strings.get("Uninstall \"YoWindow Free\"");
        builder.setMessage(Strings.get("You have both Full and Free editions of YoWindow installed.") + "\n" +
                       Strings.get("Please, uninstall YoWindow Free, to avoid the confusion."))
                .setCancelable(false)
                .setTitle(edition)
                .setPositiveButton(Strings.get("Uninstall \"YoWindow Free\""), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null));
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void openFullVersionStore(Context context) {
        openUrl(context, "https://play.google.com/store/apps/details?id=yo.app");
    }

    public static void openHostStorePage(Context context) {
        openUrl(context, HostModel.getStoreUrl());
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A new-task flag is required when the context is not an Activity, for example an
        // application or service context, or startActivity throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        try {
            // If nothing handles the URL, the catch below opens the full version store page
            // instead of the requested one.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fall back to the full version store page
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
            context.startActivity(intent);
        }
    }
}
