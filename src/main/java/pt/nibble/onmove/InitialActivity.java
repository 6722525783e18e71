/*
 * Splash screen that routes the user once onFinishRequPermissions runs: after a one-second delay
 * it opens LoginActivity when no session is stored, or else starts the main ViatsActivity and
 * schedules periodic sync. The login result returns through onActivityResult under the same
 * request code, 1548.
 */
package pt.nibble.onmove;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import pt.cytafen.gggeocarmobile.GeocarRequestPermsActivity;
import pt.cytafen.gggeocarmobile.LoginActivity;
import pt.cytafen.gggeocarmobile.ViatsActivity;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.server.SyncService;

public class InitialActivity extends GeocarRequestPermsActivity {

    private static final int SPLASH_DISPLAY_LENGTH = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);
    }

    @Override
    protected void onFinishRequPermissions() {
        final Context ctx = this;
        //abrir activty principal...
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // Without a stored session, ask for login first
                GeocarSession session = GeocarSharedPrefs.getSession(ctx);
                if(session.getUsername() == null){
                    startActivityForResult(new Intent(ctx, LoginActivity.class), 1548);
                }
                else
                    startApp();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    private void startApp(){
        Intent mainIntent = new Intent(getApplicationContext(), ViatsActivity.class);
        startActivity(mainIntent);
        // Scheduling here replaces any existing sync alarm; finish then removes the splash from
        // the back stack.
        SyncService.scheduleNextSync(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1548) {
            // Any other result code leaves the splash open.
            if(resultCode == RESULT_OK)
                startApp(); //Login with success!
            else if (resultCode == RESULT_CANCELED)
                finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
