/*
 * Lets the user pick which kind of scale setup to use and makes sure location permission is in
 * place for BLE scanning. On creation it saves the current protocol, sends a "zero" protocol
 * command through loadMaxCommand and starts the permission check. Each button sends its own
 * protocol word and moves on: the trailer choice goes to Connect, while the other buttons and the
 * back key go to Weights. Permission results end in onRequestPermissionsResult, whether they come
 * from the system prompt or are built here when everything is already granted. That handler closes
 * the screen on the first denial.
 */
package com.lorsatra.loadmaxx;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;

public class SelectScale extends LoadMaxxAppCompatActivity {
    /**
     * Lets onRequestPermissionsResult recognise its own request; any other code is ignored there.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    public static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION };
    public int oldCommProtocol;

    public void buttonClickedTruck(View view)
    {
        loadMaxCommand("changeActiveCommunicationProtocol", "one");
        nav(Weights.class);
    }

    public void buttonClickedTrailer(View view)
    {
        loadMaxCommand("changeActiveCommunicationProtocol", "two");
        nav(Connect.class);
    }

    public void buttonClickedTractorTrailer(View view)
    {
        loadMaxCommand("changeActiveCommunicationProtocol", "three");
        nav(Weights.class);
    }

    @Override
    public void updateActiveCommunicationProtocol()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        loadMaxCommand("changeActiveCommunicationProtocol", "twoBackArrow");
        nav(Weights.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.activity_select_scale);

        // Hides the up arrow, so the screen is left through the buttons or the overridden back
        // key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Read before the "zero" command is sent, so the value in effect when the screen opened is
        // kept.
        oldCommProtocol = activeCommunicationProtocol;
        loadMaxCommand("changeActiveCommunicationProtocol", "zero");

        //location permission is needed for BLE scanning
        checkPermissions();
    }

    public void checkPermissions(){
        final int numPermissions = REQUIRED_SDK_PERMISSIONS.length;
        List<String> missingPermissions = new ArrayList<>();
        // Builds the list of permissions not yet granted.
        for (final String p : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(p);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // Request permissions.
            final String permissions[] = missingPermissions.toArray(new String[missingPermissions.size()]);

            // The system prompt appears only after the user taps the dialog's positive button, so
            // the explanation comes first.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("In order to connect to the External LoadMaxx hardware, the LoadMaxx app needs location permissions on your phone. This information is not shared without user consent.");
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(SelectScale.this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
                }
            });
            builder.create().show();
        } else {
            // When nothing is missing, an all-granted result array is built and fed to the same
            // handler, so both paths end in one place.
            final int[] grantResults = new int[numPermissions];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS, grantResults);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Walks from the last permission to the first; the first denial shows a toast,
                // closes the screen and returns. Empty arrays skip the loop and leave the screen
                // open.
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {

                        // Required permission denied - close this screen.
                        Toast.makeText(this, "Required permission '"
                                        + permissions[index] + "' not granted", Toast.LENGTH_LONG)
                                .show();
                        finish();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
