/*
 * Device checks: isAppInstalled reports whether a package name resolves through the package
 * manager. Two private helpers read the total size of external storage and whether it is mounted.
 */
package br.com.fenrofen.rbt.teste;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class CheckIfAppIsInstalled {

    public static boolean isAppInstalled(Context ctx, String uri) {
        try {
            // The lookup succeeds only for an installed package, and NameNotFoundException is
            // mapped to false.
            ctx.getPackageManager().getApplicationInfo(uri, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private void printTotalMegs(){
        File root = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(root.getPath());
        // Block size times block count gives total bytes; dividing by 1048576 (2^20) gives
        // megabytes. The long cast keeps the product from overflowing int.
        long megAvailable = (long) stat.getBlockSize() * stat.getBlockCount() / 1048576;
        System.out.println("Megs :" + megAvailable);


    }
    private boolean isSdCardPresent(){
        Boolean isSDPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);;

        if(isSDPresent)
        {
            // yes SD-card is present
            return true;
        }

        return false;
    }
}
