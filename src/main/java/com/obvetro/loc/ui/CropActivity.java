/*
 * Shows the image file named by the "path" extra in a CropImageView sized to fill the screen area.
 * On OK, it re-decodes the file with rotation, maps the chosen crop range onto that bitmap, crops
 * it and saves it as JPEG at quality 50 to "savePath". The scale factor for that mapping comes
 * from displayWidth, which onCreate sets and the OK listener reads. The caller gets RESULT_OK with
 * "path" set to savePath; cancel finishes without setting a result.
 */
package com.obvetro.loc.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obvetro.loc.R;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.widget.cropper.CropImageView;

/**
 * 用于裁切图片
 */
public class CropActivity extends Activity{

    /**
     * Target file for the JPEG, read from the "savePath" extra and handed back to the caller as
     * "path".
     */
    private String savePath;
    /**
     * Width of the bitmap decoded at scale 1.0f for display; the original's width is divided by it
     * to get the crop scale factor.
     */
    private int displayWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_crop);

        final CropImageView cropImageView = findViewById(R.id.cropImageView);

        Intent intent = getIntent();
        final String path = getIntent().getStringExtra("path");
        // With no path or an undecodable file, the activity stays open with an empty view and no
        // button listeners.
        if (TextUtils.isEmpty(path))
            return;
        final Bitmap bitmap = BitmapUtils.decodeScaledBitmap(path,1.0f);
        if (bitmap==null)
            return;
        cropImageView.setImageBitmap(bitmap);

        RelativeLayout.LayoutParams lp_crop = (RelativeLayout.LayoutParams) cropImageView.getLayoutParams();
        int max_w = ScreenUtil.getScreenWidth();
        int max_h = ScreenUtil.getScreenHeight() - ScreenUtil.dp2px(80.0f);

        // 调整布局大小，填充空白区域
        // 如果屏幕的比例大于图片，图片高度应该铺满，否则宽度铺满
        float screen_ratio = max_w * 1.0f / max_h;
        float bm_ratio = bitmap.getWidth() * 1.0f / bitmap.getHeight();
        // Example: a 1080x1920 screen where 80dp is 240px gives max_h 1680 and a screen ratio of
        // about 0.64. A 3000x2000 image has ratio 1.5, so the else branch sets width 1080 and
        // height 720.
        if (screen_ratio > bm_ratio) {
            lp_crop.height = max_h;
            lp_crop.width = (int) (max_h * bm_ratio);
        } else {
            lp_crop.width = max_w;
            lp_crop.height = (int) (max_w / bm_ratio);
        }
        // 记录居中显示的图片宽度
        displayWidth = bitmap.getWidth();

        AppLogger.logError(AppLogger.location,"max:"+max_w+","+max_h);
        AppLogger.logError(AppLogger.location,"bm_path:"+bitmap.getWidth()+","+bitmap.getHeight());
        AppLogger.logError(AppLogger.location,"lp_crop:"+lp_crop.width+","+lp_crop.height);

        int aspectRatioX = intent.getIntExtra("aspectRatioX", 1);
        int aspectRatioY = intent.getIntExtra("aspectRatioY", 1);
        // Both values default to 1 (a 1:1 ratio); a zero or negative value makes onCreate throw.
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        cropImageView.aspectRatioX = aspectRatioX;
        cropImageView.aspectRatioY = aspectRatioY;
        // When fixing is already on, a layout pass is requested so the new ratio values take
        // effect.
        if (cropImageView.fixAspectRatio)
            cropImageView.requestLayout();
        cropImageView.setFixedAspectRatio(true);

        savePath = intent.getStringExtra("savePath");

        Button btn_ok = findViewById(R.id.btn_ok);
        Button btn_cancel = findViewById(R.id.btn_cancel);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RectF range = cropImageView.getCroppedRange();

                // 对图片进行裁切,要注意原图与显示的尺寸不一样，需要做等比例缩放
                Bitmap originBitmap = BitmapUtils.decodeWithRotation(path);
                if (originBitmap == null)
                    return;
                // Example: an original 4000 wide with displayWidth 1000 gives ratio 4, so a range
                // left of 50 becomes cropX 200.
                float ratio = 1.0f*originBitmap.getWidth()/displayWidth;
                AppLogger.logError(AppLogger.location, "range:"+range+",ratio:"+ratio+",origin:"+originBitmap.getWidth()+",display:"+displayWidth);
                AppLogger.logError(AppLogger.location,"range:"+(int)(range.left*ratio)+","+(int)(range.top*ratio)+","+(int)(range.width()*ratio)+","+(int)(range.height()*ratio));

                int cropX = (int) (range.left * ratio);
                int cropY = (int) (range.top * ratio);
                int cropWidth = (int)(range.width()*ratio);
                int cropHeight = (int)(range.height()*ratio);

                // Clamps the rounded region to the bitmap so createBitmap is not asked to run past
                // the edge. Example: width 4000, cropX 3000 and cropWidth 1100 shrink to cropWidth
                // 1000.
                if ((cropX+cropWidth)>originBitmap.getWidth())
                    cropWidth = originBitmap.getWidth()-cropX;
                if ((cropY+cropHeight)>originBitmap.getHeight())
                    cropHeight = originBitmap.getHeight()-cropY;

                Bitmap croppedBm = Bitmap.createBitmap(originBitmap, cropX, cropY, cropWidth, cropHeight);
                // createBitmap may hand back the source itself, so the original is recycled only
                // when it is a different object.
                if (originBitmap!=null && !originBitmap.equals(croppedBm) && !originBitmap.isRecycled())
                    originBitmap.recycle();
                // 对裁切好的图片进行压缩
                FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG,50,croppedBm,savePath);

                // The launching intent is reused, so its extras go back to the caller alongside
                // the new "path".
                Intent result_intent = getIntent();
                result_intent.putExtra("path",savePath);
                setResult(Activity.RESULT_OK, result_intent);
                finish();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
