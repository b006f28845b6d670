/*
 * Places FamilyFragment into fl_container to show the friends list.
 */
package com.obvetro.loc.ui;

import android.os.Bundle;

import com.obvetro.loc.R;

/**
 * The friends screen: hosts FamilyFragment.
 */
public class FamilyActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family);
        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, new FamilyFragment()).commit();
        }
    }
}
