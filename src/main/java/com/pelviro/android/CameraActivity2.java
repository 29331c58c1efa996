package com.pelviro.android;

import android.os.Bundle;

/**
 * Same behaviour as CameraActivity, under a separate activity class.
 */
public class CameraActivity2 extends CameraActivity {
    /**
     * onCreate adds nothing, so this class differs from CameraActivity only by name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
