/*
 * Opens AndroidTimeCard and finishes at once, so this activity never shows a screen and leaves the
 * back stack immediately.
 */
package com.zenvotro.androidtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, AndroidTimeCard.class));
        finish();
    }
}
