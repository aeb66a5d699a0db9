package yo.host.model.edition;

import android.content.pm.PackageManager;

import rs.lib.Engine;

public class EditionChecker {
    public static boolean isFreeEditionInstalled() {
        try {
            Engine.getInstance().getContext().getPackageManager().getPackageInfo("yo.app.free", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
