// Stand-in for the emulator engine's activity, which can't be had here: the loader starts it by
// name once the game data is unpacked. It only shows which game folder it was started for.
package com.imagine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("模拟器（替身）：" + getExternalFilesDir("games"));
        setContentView(textView);
    }
}
