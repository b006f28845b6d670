/*
 * Shows a full-screen, zoomable preview of the image file whose path comes in the "path" intent
 * extra, and closes when the close icon is tapped. The bitmap is decoded down-sampled to the
 * screen size, and a file that cannot be decoded ends the screen with a toast instead.
 */
package com.obvetro.loc.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.widget.ToastUtil;
import com.obvetro.loc.widget.zoom.PhotoView;
import com.obvetro.loc.widget.zoom.ZoomScaleTypes;

public class PicPreviewActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_preview);

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        int screenWidth = ScreenUtil.getScreenWidth();
        int screenHeight = ScreenUtil.getScreenHeight();
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, screenWidth, screenHeight);
        // A null bitmap means the file is missing or could not be decoded. The return is needed
        // because finish() does not stop the rest of onCreate from running against the null
        // bitmap.
        if(bitmap == null){
            ToastUtil.showToast(getString(R.string.customtoast_pic_not_exist));
            finish();
            return;
        }

        PhotoView photoView = findViewById(R.id.photoView);
        ViewGroup.LayoutParams photoViewParams = photoView.getLayoutParams();
        // Width and height are set on the existing params object before the first layout pass, so
        // the view is sized to the full screen without calling setLayoutParams.
        photoViewParams.width = screenWidth;
        photoViewParams.height = screenHeight;
        Drawable drawable;

        drawable = new BitmapDrawable(getResources(), bitmap);
        photoView.setImageDrawable(drawable);
        photoView.setScaleType(ZoomScaleTypes.ScaleMode.CENTER_INSIDE);
        photoView.previewMode = true;

        ImageView ivClose = findViewById(R.id.iv_close);
        Context context = MyApplication.getInstance();

        final StateListDrawable sld = new StateListDrawable();
        Bitmap closeNor = BitmapUtils.createWarningCloseIcon();
        Drawable closeNorDrawable = new BitmapDrawable(context.getResources(), closeNor);
        Bitmap closeClick = BitmapUtils.createTintedAlphaBitmap(R.mipmap.warning_close, 0x88000000 | 0xFFFFFF);
        Drawable closeClickDrawable = new BitmapDrawable(context.getResources(), closeClick);
        // The pressed entry must be added before the empty state set. A StateListDrawable uses the
        // first entry that matches, and an empty set matches every state, so reversing the order
        // would hide the pressed image.
        sld.addState(new int[]{android.R.attr.state_pressed}, closeClickDrawable);
        sld.addState(new int[]{}, closeNorDrawable);
        ivClose.setImageDrawable(sld);
        ivClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the close icon registers this listener, so any other id falls through and does
        // nothing.
        switch (v.getId()){
            case R.id.iv_close:
                onBackPressed();
                break;
        }
    }
}
