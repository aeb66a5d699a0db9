package yo.host.model.edition;

import android.content.pm.PackageManager;

import rs.lib.Debug;
import rs.lib.Engine;

public class EditionChecker {
    public static boolean isFreeEditionInstalled() {
        try {
            // Throws NameNotFoundException when no package of that name is installed, so reaching
            // the next line means it is.
            Engine.getInstance().getContext().getPackageManager().getPackageInfo("yo.app.free", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks the installed editions again, after the user made a landscape the other edition may migrate.
     */
    public static void update() {
        // Only logs the result; nothing is stored.
        Debug.log("EditionChecker", "update: free edition installed=%b", isFreeEditionInstalled());
    }
}
