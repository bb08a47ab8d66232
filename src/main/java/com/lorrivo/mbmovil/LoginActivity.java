/*
 * Password gate in front of the settings screen: tapping the entrar button compares the typed text
 * with the settings_password string resource, and only an exact match opens SettingsActivity.
 */
package com.lorrivo.mbmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends Activity {

    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mPassword = findViewById(R.id.password);

        findViewById(R.id.entrar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String sClave = mPassword.getText().toString();

                // Empty input gets its own message before any comparison; neither failing case
                // starts an activity or closes this screen.
                if (sClave.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Ingrese la contraseña!", Toast.LENGTH_SHORT).show();
                } else if (!sClave.equals(getString(R.string.settings_password))) {
                    Toast.makeText(LoginActivity.this, "Contraseña incorrecta!", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(LoginActivity.this, SettingsActivity.class));
                    // Finishing drops the login screen from the back stack, so going back from
                    // settings does not return to the password prompt.
                    finish();
                }
            }
        });
    }
}
