/*
 * Base for the app's activities; it adds nothing to Activity.
 */
package com.obvetro.loc.ui;

import android.app.Activity;

public class BaseActivity extends Activity {}
