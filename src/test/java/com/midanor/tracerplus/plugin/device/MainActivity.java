package com.midanor.tracerplus.plugin.device;

import androidx.appcompat.app.AppCompatActivity;

/** Stands for the host app's activity; PTS_Device reacts to this simple name. */
public class MainActivity extends AppCompatActivity {
}
