/*
 * Declares an empty support-library FragmentActivity subclass adding no behaviour.
 */
package com.obvetro.loc.ui;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {}
