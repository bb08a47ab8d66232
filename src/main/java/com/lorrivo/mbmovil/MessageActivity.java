/*
 * Shows the fixed activity_message layout and does nothing else.
 */
package com.lorrivo.mbmovil;

import android.app.Activity;
import android.os.Bundle;

public class MessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
    }
}
