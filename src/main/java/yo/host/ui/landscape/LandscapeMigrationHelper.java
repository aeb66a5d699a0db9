/*
 * Moves files whose names end in yla from one edition's public directory into cache storage,
 * recording old-to-new file URLs. The constructor picks the direction by edition. migrate runs on
 * a worker thread, copies each file, deletes a source only after its copy succeeds, and replaces
 * the stored map at the end, so getMigratedFiles reflects the last run. hasFilesToMigrate performs
 * the same listing without copying anything.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.util.FileUtils;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.Storage;
import yo.lib.skyeraser.core.SkyEraserFiles;

/**
 * Helper class for migration of landscape files from the previous shared directory to the current one.
 */
public class LandscapeMigrationHelper {

    private static final String TAG = "LandscapeMigrationHelper";

    private String targetDirName;
    private String sourceDirName;

    private Map<String, String> migratedFiles = new HashMap<>();

    /**
     * Contructs helper instance
     */
    public LandscapeMigrationHelper() {
        // Default direction moves files out of YoWindow into YoWindowWeather; the secondary
        // edition swaps the two.
        targetDirName = "YoWindowWeather";
        sourceDirName = "YoWindow";

        Host.geti().getModel();

        if (HostModel.isSecondaryEdition())
        {
            targetDirName = "YoWindow";
            sourceDirName = "YoWindowWeather";
        }
    }

    /**
     * Performs migration, i.e moves files from the previous directory to the current one.
     *
     * @return Returns false in case of error
     */
    @WorkerThread
    public boolean migrate(Context context) {
        Debug.log(TAG, "migrate");

        // Cleared first so a run that returns early leaves an empty map instead of the previous
        // run's results.
        migratedFiles.clear();

        File sourceDir = new File(Storage.getPublicDirPath(sourceDirName));
        if (!sourceDir.exists()) {
            Debug.log(TAG, "migrate: source dir does NOT exists");
            // A missing source directory counts as success, since there is nothing to move.
            return true;
        }

        File[] files = sourceDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The suffix test has no dot, so any name ending in yla matches, e.g. a.yla.
                return filename.endsWith("yla");
            }
        });

        if(files == null) {
            Debug.log(TAG, "migrate: problem listing files");
            // listFiles returns null on an I/O error or when the path is not a directory; that
            // case is reported as failure.
            return false;
        }

        Debug.log(TAG, "migrate: source files count %d", files.length);
        if (files.length == 0) {
            return true;
        }
        
        Debug.log(TAG, "migrate: from %s to %s", sourceDirName, targetDirName);

        // create target dir
        new File(Storage.getPublicDirPath(targetDirName)).mkdirs();

        SkyEraserFiles cacheStorage = new SkyEraserFiles(context);
        // Filled during the loop and published to the field only after every file has been tried.
        Map<String, String> migratedFiles = new HashMap<>();
        boolean withoutErrors = true;


        for (int i = 0; i < files.length; i++) {
            File sourceFile = files[i];


            // The target name drops .yla, e.g. forest.yla becomes forest in cache storage.
            File targetFile = cacheStorage.getFile(sourceFile.getName().replace(".yla", ""), 1);
            boolean copied = false;
            try {
                FileUtils.copy(sourceFile, targetFile);
                copied = true;
            }
            catch (Exception e) {
                e.printStackTrace();

                Debug.log(TAG, "migrate: error " + e);
                // A failed copy marks the run as failed, but the loop continues with the remaining
                // files.
                withoutErrors = false;
            }

            Debug.log(TAG, "migrate: %s - copied=%b", sourceFile.getName(), copied);

            if (copied) {
                // Sources are deleted only after a successful copy, so a failed file stays for a
                // later run; the result of delete is not checked.
                sourceFile.delete();

                String oldpath = "file://" + sourceFile.getAbsolutePath();
                String newpath = "file://" + targetFile.getAbsolutePath();
                migratedFiles.put(oldpath, newpath);
            }


        }

        // save migrated
        this.migratedFiles = migratedFiles;

        return withoutErrors;
    }

    /**
     * Check if there are files to migrate.
     * @return Returns true if files available for migration
     */
    public boolean hasFilesToMigrate() {
        File sourceDir = new File(Storage.getPublicDirPath(sourceDirName));
        if (!sourceDir.exists()) {
            return false;
        }

        String[] files = sourceDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith("yla");
            }
        });

        // A null listing is treated as nothing to migrate, unlike migrate, which reports it as an
        // error.
        if(files == null) return false;

        return files.length > 0;
    }

    public Map<String,String> getMigratedFiles() {
        return migratedFiles;
    }

}
