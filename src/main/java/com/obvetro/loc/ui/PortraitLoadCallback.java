package com.obvetro.loc.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ImageLoader2;

/**
 * Puts a loaded portrait into the ImageView as a circle, but only if the view still belongs to
 * that URL.
 */
final class PortraitLoadCallback implements ImageLoader2.BitmapCallback {

    final FamilyFragment.FamilyAdapter adapter;
    final ImageView imageView;

    PortraitLoadCallback(FamilyFragment.FamilyAdapter adapter, ImageView imageView) {
        this.adapter = adapter;
        this.imageView = imageView;
    }

    @Override
    public void onLoaded(Bitmap bitmap, String desc, String url) {
        String tag = (String) imageView.getTag();
        // the view may have been rebound to an item without a portrait url
        if (tag != null && tag.equals(url)) {
            imageView.setImageBitmap(BitmapUtils.toCircleBitmap(bitmap));
        }
    }

    @Override
    public void onError() {
    }
}
