/*
 * Extends the support library FileProvider without adding or overriding anything.
 */
package com.obvetro.loc.provider;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
