/*
 * Runs a full-screen still-photo capture screen on the legacy android.hardware.Camera API. When
 * the preview surface is created, the camera is opened and startCameraPreview works out the
 * orientation, picks picture and preview sizes through chooseBestSizes, sizes the SurfaceView and
 * shutter menu to fit, and builds the picture callback. Lifting a finger off the shutter calls
 * takePicture. The callback writes the bytes to a file, tags its EXIF orientation, asks the media
 * scanner to index it, restarts preview and shows the photo with cancel and complete buttons.
 * Complete returns the file path as the "picpath" extra with RESULT_OK, and cancel deletes the
 * file and restores the shooting controls.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvetro.loc.R;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends BaseActivity implements View.OnClickListener {
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Used both as a facing value and as the camera index passed to Camera.open in surfaceCreated
     * and to getCameraInfo in startCameraPreview.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;  //后置摄像头

    private ImageView recordImage;
    private ScaleAnimation shrinkAnimation, expandAnimation;    //缩小,扩大的动画
    private RelativeLayout recordLayout;       //拍照按钮
    private RelativeLayout completeLayout;       //完成按钮
    private RelativeLayout cancelLayout;         //取消拍照按钮
    private RelativeLayout titleLayout;
    private RelativeLayout photoOrVideoLayout;
    private ImageView photoOrVideoImage;

    private long lastTimeMillis = 0;
    private long startTimeMillis = 0;

    /**
     * Replaced by the picture callback on every shot; cancel deletes it and complete returns its
     * path, both only when it is non-null and non-empty.
     */
    private File photoFile;


    /**
     * These four fields are written by chooseBestSizes and then copied into Camera.Parameters by
     * startCameraPreview.
     */
    private int previewWidth;
    private int previewHeight;
    private int pictureWidth;
    private int pictureHeight;
    /**
     * Chosen by the frame-rate scan in startCameraPreview; it stays 0 when no positive rate is
     * found, and then no rate is set.
     */
    private int previewFrameRate;
    /**
     * displayOrientation goes to setDisplayOrientation and imageOrientation goes into the saved
     * file's EXIF tag; for the front camera they differ because the preview is mirrored.
     */
    private int displayOrientation, imageOrientation;
    /**
     * Rebuilt at the end of every startCameraPreview, so takePicture always uses the callback from
     * the latest preview start.
     */
    private Camera.PictureCallback pictureCallback;
    /**
     * The flash button only ever toggles this between 2 (off) and 3 (torch).
     */
    private int flashMode = 2;  // 0自动 1开 2关 3常亮 4防红眼

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // When the status bar can be tinted (fully transparent here), a spacer view is given the
        // status bar height so the top controls sit below it.
        if (ScreenUtil.applyStatusBarColor(this, 0x00ffffff)) {
            View view = findViewById(R.id.v_adjust);
            int height = ScreenUtil.getStatusBarHeight(this);

            view.getLayoutParams().height = height;
        }
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // The surface lifecycle drives the camera: created opens it and starts preview, changed
        // schedules autofocus, and destroyed releases it.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            // Built in surfaceCreated and read by surfaceChanged's delayed task, which checks for
            // null in case no surface has been created yet.
            private Camera.AutoFocusCallback autoFocusCallback;

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                releaseCamera();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Reuses a camera that is still held; otherwise opens the one whose index
                    // equals cameraFacing.
                    if (camera == null) {
                        camera = Camera.open(cameraFacing);
                    }
                    autoFocusCallback = new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera focusCamera) {
                            // A successful focus restarts preview, which reapplies parameters and
                            // rebuilds the picture callback, and then cancels the focus lock.
                            if (success) {
                                startCameraPreview();
                                camera.cancelAutoFocus();
                            } else {
                                camera.cancelAutoFocus();
                                recordImage.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (camera != null) {
                                            try {
                                                camera.autoFocus(autoFocusCallback);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }, 3000);


                            }
                        }
                    };
                    startCameraPreview();
                } catch (Exception ex) {
                    ToastUtil.showToast(getString(R.string.camera_permission_may_not_open, ex.getMessage()));
                    onBackPressed();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                try {
                    if (camera != null) {
                        // Autofocus starts 3000 ms after the surface is sized. Errors thrown by
                        // autoFocus inside the task are printed and not shown to the user.
                        recordImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (autoFocusCallback != null && camera != null) {
                                    try {
                                        camera.autoFocus(autoFocusCallback);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 3000);
                    }
                } catch (Exception ex) {
                    ToastUtil.showToast(getString(R.string.camera_permission_may_not_open, ex.getMessage()));
                    onBackPressed();
                }

            }
        });
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);

        // Each top-bar button gets a pressed-state icon, and its clicks go to this activity's
        // onClick, which dispatches by view id.
        final RelativeLayout layoutBack = (RelativeLayout) findViewById(R.id.rl_back);
        layoutBack.setOnClickListener(this);
        ImageView backImage = (ImageView) findViewById(R.id.iv_back);
        backImage.setImageDrawable(BitmapUtils.createStateImageDrawable(0xFFFFFFFF, 0x00FFFFFF, R.mipmap.back, R.mipmap.back, android.R.attr.state_pressed));

        final RelativeLayout flashLayout = (RelativeLayout) findViewById(R.id.rl_flash);
        flashLayout.setOnClickListener(this);
        final ImageView flashImage = (ImageView) findViewById(R.id.iv_flash);
        flashImage.setImageDrawable(BitmapUtils.createStateImageDrawable(0xFFFFFFFF, 0x00FFFFFF, R.mipmap.camera_flash, R.mipmap.camera_flash, android.R.attr.state_pressed));

        final RelativeLayout switchLayout = (RelativeLayout) findViewById(R.id.rl_switch);
        switchLayout.setOnClickListener(this);
        final ImageView switchImage = (ImageView) findViewById(R.id.iv_switch);
        switchImage.setImageDrawable(BitmapUtils.createStateImageDrawable(0xFFFFFFFF, 0x00FFFFFF, R.mipmap.camera_switch, R.mipmap.camera_switch, android.R.attr.state_pressed));

        photoOrVideoLayout = (RelativeLayout) findViewById(R.id.rl_phoOrVid);
        // Hidden until a picture is taken; the picture callback shows it with the decoded photo.
        photoOrVideoLayout.setVisibility(View.GONE);
        photoOrVideoImage = (ImageView) findViewById(R.id.iv_phoOrVid);
        photoOrVideoLayout.setOnClickListener(this);
        //拍照按钮
        recordLayout = (RelativeLayout) findViewById(R.id.rl_record);

        GradientDrawable drawableSolid0 = BitmapUtils.createStrokedOutlineOval(0xFFFFFFFF, ScreenUtil.dpToPx(1));
        UiUtils.setBackground(recordLayout, drawableSolid0);

        // Returning true for every event keeps the touch stream on this view so ACTION_UP arrives,
        // and the shot fires only on lift.
        recordLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {  // 只监听ACTION_UP的结束操作
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The expand animation grows the inner circle from 0.5 to full size as
                    // feedback for the shot.
                    recordImage.startAnimation(expandAnimation);
                    try {
                        // takePicture reports failure with a RuntimeException, which is only
                        // printed so the screen stays open.
                        camera.takePicture(null, null, pictureCallback);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        recordImage = (ImageView) findViewById(R.id.iv_record);

        GradientDrawable recordCircle = BitmapUtils.createOvalDrawable(0xFFFFFFFF);
        recordImage.setImageDrawable(recordCircle);

        // 按钮缩小动画
        shrinkAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setDuration(200);
        shrinkAnimation.setRepeatCount(0);
        // fillAfter keeps the final scale once the animation ends instead of snapping back to the
        // start size.
        shrinkAnimation.setFillAfter(true);       // 动画的最后状态

        // 按钮扩大动画
        expandAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setDuration(200);
        expandAnimation.setRepeatCount(0);
        expandAnimation.setFillAfter(true);

        //取消拍照的叉
        cancelLayout = (RelativeLayout) findViewById(R.id.rl_cancel);
        StateListDrawable cancelDrawable = BitmapUtils.createStateColorDrawable(0xFFFFFFFF, 0x00FFFFFF, android.R.attr.state_pressed);
        UiUtils.setBackground(cancelLayout, cancelDrawable);
        cancelLayout.setOnClickListener(this);
        // Cancel and complete are visible only while a captured photo is under review.
        cancelLayout.setVisibility(View.GONE);

        //完成拍照的对号
        completeLayout = (RelativeLayout) findViewById(R.id.rl_complete);
        StateListDrawable completeDrawable = BitmapUtils.createStateColorDrawable(0xFFFFFFFF, 0x00FFFFFF, android.R.attr.state_pressed);
        UiUtils.setBackground(completeLayout, completeDrawable);
        completeLayout.setOnClickListener(this);
        completeLayout.setVisibility(View.GONE);
    }

    /**
     * Needs an open camera. Besides surfaceCreated, it runs again after each successful autofocus
     * and after switching cameras, so every layout and parameter step here must be safe to repeat.
     */
    protected final void startCameraPreview() {
        try {
            // A failed setPreviewDisplay is only printed, and configuration goes on.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraFacing, info);
        int degrees = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        // Front camera held upright, with sensor orientation 270 and degrees 0: result = (270 + 0)
        // % 360 = 270, which is saved in the image, while the display gets (360 - 270) % 360 = 90
        // to undo the mirroring.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            imageOrientation = result;
            displayOrientation = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back camera with orientation 90 and degrees 0: (90 - 0 + 360) % 360 = 90, used for
            // both the display and the image; adding 360 keeps the value non-negative when degrees
            // exceeds the orientation.
            result = (info.orientation - degrees + 360) % 360;
            displayOrientation = result;
            imageOrientation = result;

        }
        camera.setDisplayOrientation(displayOrientation);

        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            // Continuous-picture focus is used only when the device lists it; otherwise the
            // camera's default focus mode stays.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // setFlashMode already calls setParameters itself; the setParameters call further down
            // applies the flash together with the sizes and frame rate.
            setFlashMode(camera, parameters, flashMode);
            // 获取设备支持的分辨率
            List<Camera.Size> support = parameters.getSupportedPreviewSizes();
            List<Camera.Size> pictureList = parameters.getSupportedPictureSizes();
            // Picks the sizes and writes them into the four size fields, which the next two lines
            // apply.
            chooseBestSizes(support, pictureList);
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPictureSize(pictureWidth, pictureHeight);
            AppLogger.logError(AppLogger.location, "previewWidth:" + previewWidth + ",previewHeight:" + previewHeight);
            AppLogger.logError(AppLogger.location, "pictureWidth:" + pictureWidth + ",pictureHeight:" + pictureHeight);

            int screenWidth = ScreenUtil.getScreenWidth();
            int screenHeight = ScreenUtil.getScreenHeight();

            int width = screenWidth;
            int height = screenHeight;

            // rateH is preview height over width and rateS is screen width over height, so a
            // landscape sensor size is compared with a portrait screen. For a 1080x2340 screen,
            // rateS is about 0.4615; a 1920x1080 preview gives 0.5625, which is larger, so height
            // = 1080 / 0.5625 = 1920 at full width. A smaller rateH instead keeps the full height
            // and narrows the width.
            float rateH = previewHeight * 1f / previewWidth;
            float rateS = screenWidth * 1f / screenHeight;

            if (rateH > rateS) {
                height = (int) (screenWidth / rateH);
            } else if (rateH < rateS) {
                width = (int) (screenHeight * rateH);
            }

            RelativeLayout.LayoutParams parameterSurfVido = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            parameterSurfVido.width = width;
            parameterSurfVido.height = height;
            surfaceView.setLayoutParams(parameterSurfVido);

            RelativeLayout recordMenu = (RelativeLayout) findViewById(R.id.rl_recordMenu);

            int recordMenuHeight = ScreenUtil.dpToPx(100);
            int navBarHeight = ScreenUtil.getStatusBarHeight(CameraActivity.this);
            int flashSpace = ScreenUtil.dpToPx(50);
            RelativeLayout.LayoutParams parameterRecMenu = (RelativeLayout.LayoutParams) recordMenu.getLayoutParams();

            // 根据预览下方剩余的空间调整预览和拍照菜单的位置
            if (height >= screenHeight) {
                parameterRecMenu.topMargin = -recordMenuHeight;
            } else {
                int space = screenHeight - height;
                if (space <= recordMenuHeight) {
                    parameterRecMenu.topMargin = -(recordMenuHeight - space);
                } else {
                    space = space - recordMenuHeight;
                    int topDistance = navBarHeight + flashSpace;
                    if (space > topDistance) {
                        parameterSurfVido.topMargin = topDistance;
                        parameterRecMenu.topMargin = -(space - navBarHeight - flashSpace);
                    } else if (space > navBarHeight) {
                        parameterSurfVido.topMargin = navBarHeight;
                        parameterRecMenu.topMargin = -(space - navBarHeight);
                    } else {
                        parameterRecMenu.topMargin = -space;
                    }
                }
            }
            // Scans rates in list order and stops once 25 or more has been picked. [15, 24, 30]
            // gives 15, then 24, then 30; [30, 15] stops at 30 on the second pass.
            List<Integer> frameRateList = parameters.getSupportedPreviewFrameRates();


            int max = 0;
            previewFrameRate = 0;
            for (Integer rate : frameRateList) {
                if (previewFrameRate >= 25) {
                    break;
                } else if (previewFrameRate < rate) {
                    previewFrameRate = rate;
                }
                if (rate > max) {
                    max = rate;
                }
            }

            if (previewFrameRate == 0) {
                previewFrameRate = max;
            }

            if (previewFrameRate > 0) {
                parameters.setPreviewFrameRate(previewFrameRate);
            }

            // Any configuration error is printed, and preview still starts with whatever
            // parameters were already applied.
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        camera.startPreview();
        camera.cancelAutoFocus();

        // Runs on each capture. It saves the bytes, updates the EXIF data, restarts preview and
        // switches the UI to review mode.
        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera pictureCamera) {
                // Each shot gets a new file named from the current time in milliseconds. The JPEG
                // bytes set by setPictureFormat are written unchanged.
                photoFile = new File(FileUtil.getDirectory("imPic"), String.valueOf(System.currentTimeMillis() + ".png"));
                if (photoFile == null) {
                    return;
                }

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
                    fileOutputStream.write(bytes);
                    fileOutputStream.close();
                    try {
                        // Sets the EXIF tag from imageOrientation: 90, 180 and 270 map to the
                        // matching ROTATE constant, and any other value stays ORIENTATION_NORMAL.
                        // Pixels are not rotated, and EXIF errors are ignored so the saved file
                        // still counts.
                        ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
                        int degree = imageOrientation;
                        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                        switch (degree) {
                            case 90:
                                exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                                break;
                            case 180:
                                exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                                break;
                            case 270:
                                exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                                break;
                        }
                        exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
                        exifInterface.saveAttributes();
                    } catch (Throwable e) {
                    }
                    //通知媒体库扫描新生成的文件
                    if (Build.VERSION.SDK_INT >= 19) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(photoFile);
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);
                    } else {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }


                    // Preview stops after takePicture, so the camera is reconnected and preview
                    // restarted behind the review overlay.
                    camera.reconnect();
                    camera.startPreview();
                    photoOrVideoLayout.setVisibility(View.VISIBLE);

                    // Decoded with sampling bounded by the preview view's size to limit the
                    // bitmap's memory use.
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(photoFile.getAbsolutePath(), surfaceView.getWidth(), surfaceView.getHeight());

                    photoOrVideoImage.setImageBitmap(bitmap);
                    // Enters review mode: cancel and complete appear, and the shutter and title
                    // bar stay hidden until cancel is pressed.
                    cancelLayout.setVisibility(View.VISIBLE);
                    completeLayout.setVisibility(View.VISIBLE);
                    recordLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);

                } catch (IOException e) {
                }
            }
        };

    }

    /**
     * Returns the size with the largest width times height, keeping the first on ties because of
     * the strict comparison, or null for an empty list. Example: [640x480, 1920x1080, 1280x720]
     * gives 1920x1080.
     */
    private static Camera.Size findLargestSize(List<Camera.Size> list) {
        Camera.Size size = null;
        double maxSize = 0;
        for (Camera.Size tmpSize : list) {
            double areaSize = tmpSize.width * tmpSize.height;
            if (areaSize > maxSize) {
                size = tmpSize;
                maxSize = areaSize;
            }
        }
        return size;
    }

    /**
     * Tries picture sizes from largest down, pairing each with a preview size of the same or
     * nearly the same aspect ratio. Picture sizes with no usable preview are removed from
     * pictureList, and the loop repeats. Once the largest remaining picture is under 1,000,000
     * pixels, it falls back to the largest preview and largest picture, whatever their ratios.
     */
    private void chooseBestSizes(List<Camera.Size> previewList, List<Camera.Size> pictureList) {
        Camera.Size preview;
        Camera.Size picture;

        while (true) {
            picture = findLargestSize(pictureList);  // 选择拍摄camera分辨率最大的size
            // Example: 1280x720 is 921,600 pixels, below the limit, so the fallback is used.
            if (picture.width * picture.height < 1000000) {          // 如果分辨率少于100万像素，选择默认的preview*picture
                Camera.Size defaultPreview = findLargestSize(previewList);
                previewWidth = defaultPreview.width;
                previewHeight = defaultPreview.height;
                Camera.Size defaultPicture = findLargestSize(pictureList);
                pictureWidth = defaultPicture.width;
                pictureHeight = defaultPicture.height;
                return;
            }
            // Example: 4000x3000 gives 3000 / 4000 = 0.75.
            float rate = picture.height * 1f / picture.width;  //拍摄图像的长宽比
            preview = null;
            Camera.Size tmp1 = null;
            for (Camera.Size tmp : previewList) {  // 找到长宽比最接近拍摄图像的preview图像
                float tmpRate = tmp.height * 1f / tmp.width;
                // Needs at least 480 * 360 * 4 = 691,200 pixels, so 1280x720 passes and 960x540
                // (518,400) fails. The first exact match in list order is taken, even if a larger
                // one comes later.
                if (tmpRate == rate && tmp.height * tmp.width >= 480 * 360 * 4) {                          // 必须和长宽比一致，否则会导致preview挤压变形
                    preview = tmp;
                    break;
                } else if (Math.abs(tmpRate - rate) <= 0.1
                        && tmp.height * tmp.width >= 480 * 360 * 4
                        && ((tmp1 != null && tmp.height * tmp.width > tmp1.height * tmp1.width) || tmp1 == null)) {
                    tmp1 = tmp;
                }
            }

            // An exact ratio match is preferred over the nearest-ratio candidate.
            if (preview != null) {
                pictureWidth = picture.width;
                pictureHeight = picture.height;
                previewWidth = preview.width;
                previewHeight = preview.height;
                return;
            } else if (tmp1 != null) {
                pictureWidth = picture.width;
                pictureHeight = picture.height;
                previewWidth = tmp1.width;
                previewHeight = tmp1.height;
                return;
            }
            // No usable preview exists for this picture size, so it is dropped and the next
            // largest is tried.
            pictureList.remove(picture);
        }
    }

    /**
     * Safe to call repeatedly. Nulling the field also stops pending autofocus retries and lets
     * surfaceCreated open a fresh camera.
     */
    protected final void releaseCamera() {
        if (null != camera) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Maps code 0 to auto, 1 to on, 2 to off, 3 to torch and 4 to red-eye, but only when the
     * device lists that mode; otherwise it shows a toast and leaves the current mode. Other codes
     * change nothing, and every exception is swallowed. The caller's flashMode field keeps the
     * requested value either way.
     */
    private void setFlashMode(Camera camera, Camera.Parameters parameters, int flashMode) {
        //设置闪光灯模式：0自动 1开 2关 3常亮 4防红眼
        final List<String> flashModes = parameters.getSupportedFlashModes();
        try {
            switch (flashMode) {
                case 0: {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    } else {
                        ToastUtil.showToast(getString(R.string.camera_not_support_auto_flash));
                    }
                    break;
                }
                case 1: {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else {
                        ToastUtil.showToast(getString(R.string.camera_not_support_flash_on));
                    }
                    break;
                }
                case 2: {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        ToastUtil.showToast(getString(R.string.camera_not_support_flash_off));
                    }
                    break;
                }
                case 3: {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        ToastUtil.showToast(getString(R.string.camera_not_support_torch));
                    }
                    break;
                }
                case 4: {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
                    } else {
                        ToastUtil.showToast(getString(R.string.camera_not_support_redeye));
                    }
                    break;
                }
            }
            camera.setParameters(parameters);
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // Sets the bottom slide transition and finishes; complete also exits through here after
        // setting its result.
        overridePendingTransition(R.anim.filter_bottom_in, R.anim.filter_bottom_out);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                onBackPressed();
                break;
            case R.id.rl_flash:
                // Only off and torch toggle. The field changes before being applied, so a later
                // preview restart uses the new mode too.
                if (this.flashMode == 2) {
                    this.flashMode = 3;

                    setFlashMode(camera, camera.getParameters(), this.flashMode);
                } else if (this.flashMode == 3) {
                    this.flashMode = 2;
                    setFlashMode(camera, camera.getParameters(), this.flashMode);
                }

                break;
            case R.id.rl_switch:
                // Walks camera indexes for the first one facing the other way, releases the
                // current camera, opens that index and restarts preview. The break limits a click
                // to one switch, and nothing happens if no such camera exists.
                Camera.CameraInfo info = new Camera.CameraInfo();

                int numberOfCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            releaseCamera();
                            camera = Camera.open(i);
                            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            startCameraPreview();
                            break;
                        }
                    } else {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            releaseCamera();
                            camera = Camera.open(i);
                            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            startCameraPreview();
                            break;
                        }
                    }

                }

                break;
            case R.id.rl_cancel:
                // The file is deleted only when it exists with content. The review overlay is then
                // cleared and the shooting controls come back; preview was already restarted by
                // the picture callback.
                if (photoFile != null && photoFile.length() > 0) {
                    photoFile.delete();
                }
                photoOrVideoLayout.setVisibility(View.GONE);

                photoOrVideoImage.setImageBitmap(null);
                cancelLayout.setVisibility(View.GONE);
                completeLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_complete:
                // Returns the path in the launching intent, reused as the result; a missing or
                // empty file makes this button do nothing.
                if (photoFile != null && photoFile.length() > 0) {
                    Intent intent = getIntent();
                    intent.putExtra("picpath", photoFile.getAbsolutePath());
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }

                break;
        }
    }
}
