/*
 * Provides an abstract entry screen that, on Android M and later, asks at runtime for whichever
 * location permissions are not yet granted, and from P onward the foreground-service permission as
 * well. It then passes control to the subclass through onFinishRequPermissions. That hook is
 * called directly from onCreate when nothing is missing or the platform predates M. Otherwise it
 * is called from onRequestPermissionsResult once the request completes.
 */
package pt.cytafen.gggeocarmobile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pt.cytafen.core.ggutils.GGLogger;

public abstract class GeocarRequestPermsActivity extends AppCompatActivity
{

    /**
     * Request code used to recognise this class's own permission result.
     */
    private final int REQUEST_CODE_ASK_FOR_PERMISSIONS = 6546;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            List<String> permsToRequest = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)
                    permsToRequest.add(Manifest.permission.FOREGROUND_SERVICE);
            }

            // Only missing permissions are requested; when none are missing, the flow continues at
            // once.
            if (!permsToRequest.isEmpty())
            {
                GGLogger.log_i(getClass().getName(), "Request user permissons");

                requestPermissions(permsToRequest.toArray(new String[0]), REQUEST_CODE_ASK_FOR_PERMISSIONS);
            } else
            {
                GGLogger.log_i(getClass().getName(), "All permissions granted");
                onFinishRequPermissions();
            }
        } else
        {
            GGLogger.log_i(getClass().getName(), "Not necessary requet user permissions");
            onFinishRequPermissions();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {

        // The hook runs whatever grantResults holds, so the subclass must check for itself whether
        // each permission was granted.
        if (requestCode == REQUEST_CODE_ASK_FOR_PERMISSIONS)
        {
            onFinishRequPermissions();
        } else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Subclass continuation, called exactly once per path through onCreate and the permission
     * result.
     */
    protected abstract void onFinishRequPermissions();
}
