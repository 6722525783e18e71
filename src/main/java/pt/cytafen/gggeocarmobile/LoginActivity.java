/*
 * Implements a login screen that prefills saved credentials and requires a non-empty username. It
 * then runs a LOGIN background task. On success it saves the credentials and finishes with
 * RESULT_OK; a back press finishes with RESULT_CANCELED, so the caller can tell the two apart.
 */
package pt.cytafen.gggeocarmobile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.server.GeocarAsynckTask;

public class LoginActivity extends AppCompatActivity
{

    private EditText _et_usernam, _et_paswd;
    private CheckBox _cb_savepw;
    /**
     * Kept so the anonymous listeners can reach this activity as a Context.
     */
    private Context _ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        _ctx = this;

        _et_usernam = (EditText) findViewById(R.id.et_login_user);
        _et_paswd = (EditText) findViewById(R.id.et_login_pass);
        _cb_savepw = (CheckBox) findViewById(R.id.cb_save_pw);

        // Index 0 is the username and index 1 the password, each null when not saved. A saved
        // username moves focus to the password field. A saved password ticks the checkbox, because
        // a password is only stored when that box is checked.
        String[] lastCredentias = GeocarSharedPrefs.getSavedCredentials(_ctx);
        if (lastCredentias[0] != null)
        {
            _et_usernam.setText(lastCredentias[0]);
            _et_paswd.requestFocus();
        }
        if (lastCredentias[1] != null)
        {
            _et_paswd.setText(lastCredentias[1]);
            _cb_savepw.setChecked(true);
        }

        findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                login();
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void login()
    {
        final String username = _et_usernam.getEditableText().toString();
        final String password = _et_paswd.getEditableText().toString();

        // Only the username is checked for emptiness; an empty password is still sent to the
        // server.
        if (username.equals(""))
        {
            Snackbar.make(_et_paswd, R.string.login_invalid_credentials, Snackbar.LENGTH_SHORT).show();
            return;
        }

        new GeocarAsynckTask(new GGAsyncTaskListener()
        {
            @Override
            public void updateMessage(String msg)
            {
            }

            @Override
            public void onFinishedTask(String resultado)
            {
                //  resultado == SUCESS:...
                // resultado == CON_ERROR:..
                // resultado == ?
                String[] result = resultado.split(":");
                // The prefix before the first ':' decides the outcome. On success the username is
                // always saved, and the password only if the box is ticked; otherwise null is
                // saved in its place. "CON_ERROR" shows a network error, any other prefix shows
                // invalid credentials, and the screen stays open so the user can retry.
                if (result[0].equals("SUCESS"))
                {
                    GeocarSharedPrefs.changeSavedCredentials(_ctx, username, _cb_savepw.isChecked() ?
                            password : null);
                    setResult(RESULT_OK);
                    finish();
                } else if (result[0].equals("CON_ERROR"))
                    Snackbar.make(_et_paswd, R.string.async_network_error, Snackbar.LENGTH_SHORT).show();
                else
                    Snackbar.make(_et_paswd, R.string.login_invalid_credentials, Snackbar.LENGTH_SHORT).show();

            }
        }, _ctx).execute(GeocarAsynckTask.LOGIN, username, password);

    }

}
