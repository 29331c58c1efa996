/*
 * Home screen subclass whose onCreate only calls HomeActivity's, adding nothing.
 */
package com.pelviro.android;

import android.os.Bundle;

public class HomeActivity2 extends HomeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
