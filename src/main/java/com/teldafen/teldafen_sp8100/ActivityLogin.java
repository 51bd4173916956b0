package com.teldafen.teldafen_sp8100;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.teldafen.teldafen_sp8100.misc.AuthController;
import com.teldafen.teldafen_sp8100.misc.Utils;

/**
 * Login screen: sends the typed password to the SP8100 and returns whether the login was granted
 * in the boolean extra AuthController.INTENT_EXTRA_LOGIN. Leaving without a login returns false.
 */
public class ActivityLogin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText password = (EditText) findViewById(R.id.login_password);
        final Button login = (Button) findViewById(R.id.login_button);
        Button readOnly = (Button) findViewById(R.id.login_readonly_button);

        // The read-only choice is offered only when the caller asks for it
        boolean showReadOnly = getIntent().getBooleanExtra(AuthController.BUNDLE_READONLY, false);
        readOnly.setVisibility(showReadOnly ? View.VISIBLE : View.GONE);
        readOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(false);
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login.setEnabled(false);
                // Latin-1 bytes with a 0 terminator, like the other strings sent to the SP8100
                final byte[] data = Utils.stringToBytes(password.getText().toString());
                // sendReqLogin blocks until the reply, so it runs off the main thread
                new Thread(new Runnable() {
                    public void run() {
                        ApplicationController.mPacketHandler.sendReqLogin(data);
                        // handleLogin has set AuthController by now. Granted with write access
                        // leaves it not read-only; a refusal (level 1 or 2) or a read-only grant
                        // (level 1) leaves it read-only, and no reply leaves it as it was.
                        final boolean granted = !AuthController.getInstance().getReadOnly();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                finishWithResult(granted);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setLoginResult(false);
        super.onBackPressed();
    }

    private void setLoginResult(boolean granted) {
        Intent data = new Intent();
        data.putExtra(AuthController.INTENT_EXTRA_LOGIN, granted);
        setResult(granted ? RESULT_OK : RESULT_CANCELED, data);
    }

    private void finishWithResult(boolean granted) {
        setLoginResult(granted);
        finish();
    }
}
