/*
 * Declares an empty support-library Fragment subclass adding no behaviour.
 */
package com.obvetro.loc.ui;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {}
