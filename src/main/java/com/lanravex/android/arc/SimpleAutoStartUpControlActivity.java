/*
 * Passes a launch on to InitActivity. It copies the caller's "acceptNum" extra into InitActivity's
 * simple auto start-up extras, starts InitActivity, then finishes itself so it does not stay on
 * the back stack.
 */
package com.lanravex.android.arc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Starts InitActivity in simple auto start-up mode with the given "acceptNum". */
public class SimpleAutoStartUpControlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, InitActivity.class);
        intent.putExtra("simpleAutoStartUpControl", true);
        // A missing "acceptNum" extra is passed on as null.
        intent.putExtra("simpleAutoStartUpControlAcceptNum", getIntent().getStringExtra("acceptNum"));
        startActivity(intent);
        finish();
    }
}
