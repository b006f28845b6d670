/*
 * Builds a full-screen dialog that cannot be cancelled, to drive the device flashlight either as a
 * steady torch or as a blink. Both buttons call openTorch and closeTorch, which use the old Camera
 * API below Android M and CameraManager torch mode from M on, creating those objects lazily and
 * keeping them between calls. The blink runs in TorchHandler as two messages that reschedule each
 * other every 300 ms while flashOn stays true, so clearing flashOn or removing the messages stops
 * it. torchOn and flashOn are shared by the click listeners, the handler and the dismiss listener,
 * which turns the light off and releases everything.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

import java.lang.ref.WeakReference;

/**
 * 显示手电筒对话框
 */
public final class TorchDialog
{
    /**
     * Used only on the pre-M path and kept open across calls until the dismiss listener releases
     * it.
     */
    @SuppressWarnings("deprecation")
    Camera camera;
    /**
     * Fetched lazily on M and later; dropped on dismiss.
     */
    CameraManager cameraManager;

    /**
     * True while the blink should keep going; the handler checks it before every step.
     */
    boolean flashOn;
    /**
     * True while the steady torch is on. Opening the torch clears flashOn, and starting the blink
     * clears torchOn.
     */
    boolean torchOn;

    /**
     * Created with the default Handler constructor, so it runs on the looper of the thread that
     * builds the dialog.
     */
    TorchHandler handler = new TorchHandler(this);

    public Dialog dialog;

    public TorchDialog(Context context)
    {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The light is switched off before the camera is released below, because
                // closeTorch needs the camera object on the pre-M path.
                if (torchOn || flashOn)
                    closeTorch();

                if (null != camera)
                {
                    camera.release();
                    camera = null;
                }

                if (null != cameraManager)
                    cameraManager = null;

                // Drops any queued blink step so none fires after dismissal; handleMessage also
                // stops once the dialog is not showing.
                handler.removeMessages(0);
                handler.removeMessages(1);
            }
        });

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_torch);
        window.setWindowAnimations(R.style.DialogWindowAnim);// 设置win的动画

        WindowManager.LayoutParams params = window.getAttributes();
        // Covers the whole screen, and the content behind the window is dimmed by 0.75.
        params.width = ScreenUtil.getScreenWidth();
        params.height = ScreenUtil.getScreenHeight();
        params.dimAmount = 0.75f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        // 锁屏时也显示
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        //-----------------------------关闭按钮-------------------------------------------------
        ImageView ivClose = (ImageView) window.findViewById(R.id.iv_close);
        ivClose.setImageDrawable(BitmapUtils.createPressedAlphaDrawable(60, R.mipmap.warning_close));
        UiUtils.setViewBackground(ivClose, BitmapUtils.createOvalDrawable(Color.WHITE));
        ivClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Back key and outside touch are disabled, so this button is how the user
                    // closes the dialog; dismissing runs the listener above, which turns the light
                    // off.
                    if (null != dialog)
                        dialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        //---------------------------开启闪光灯和开启手电筒按钮-------------------------------------
        final TextView tvFlash = (TextView) window.findViewById(R.id.tv_flash);
        final TextView tvTorch = (TextView) window.findViewById(R.id.tv_torch);

        Drawable torchDrawable = BitmapUtils.createRoundRectStateDrawable(Color.WHITE, 0x22FFFFFF, new float[]{ScreenUtil.dpToPx(30)}, android.R.attr.state_pressed);
        UiUtils.setViewBackground(tvTorch, torchDrawable);
        tvTorch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (torchOn)
                {
                    // 当前为开启手电筒可以关闭手电筒
                    boolean success = closeTorch();
                    if (success)
                    {
                        torchOn = false;
                        tvTorch.setText(R.string.torch_open_torch);
                    }
                }
                else
                {
                    // Opening the steady torch stops a running blink, so no queued step turns
                    // the light off afterwards.
                    boolean success = openTorch();
                    if (success)
                    {
                        torchOn = true;
                        flashOn = false;
                        handler.removeMessages(1);
                        handler.removeMessages(0);
                        tvTorch.setText(R.string.torch_close_torch);
                        tvFlash.setText(R.string.torch_open_flash);
                    }
                }
            }
        });

        Drawable flashDrawable = BitmapUtils.createRoundRectStateDrawable(Color.WHITE, 0x22FFFFFF, new float[]{ScreenUtil.dpToPx(30)}, android.R.attr.state_pressed);
        UiUtils.setViewBackground(tvFlash, flashDrawable);
        tvFlash.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (flashOn)
                    {
                        // Clearing flashOn and removing both message kinds ends the cycle; the
                        // light is then forced off whichever step it was in.
                        flashOn = false;
                        tvFlash.setText(R.string.torch_open_flash);
                        // 当前为开启闪光灯可以关闭闪光灯
                        handler.removeMessages(1);
                        handler.removeMessages(0);
                        closeTorch();
                    }
                    else
                    {
                        // Switching from the steady torch does not turn the light off first: the
                        // first step opens it again and the next step closes it.
                        flashOn = true;
                        torchOn = false;
                        tvFlash.setText(R.string.torch_close_flash);
                        tvTorch.setText(R.string.torch_open_torch);
                        // Starts the cycle at once with an "on" step: on, 300 ms, off, 300 ms, and
                        // so on.
                        handler.sendEmptyMessage(0);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    AppLogger.logErrorWithThrowable(AppLogger.location, "", e);
                }
            }
        });

        boolean isSmallScreen = ScreenUtil.isSmallScreen();

        // 0x0D and 0x0E are 13 and 14, which TextView.setTextSize(float) takes as sp.
        tvTorch.setTextSize(isSmallScreen ? 0x0D : 0x0E);
        tvFlash.setTextSize(isSmallScreen ? 0x0D : 0x0E);
    }

    /**
     * Alternates message 0 (light on, then schedule 1) and message 1 (light off, then schedule 0),
     * 300 ms apart. The dialog is held through a WeakReference, so a queued message does not keep
     * it reachable.
     */
    public static final class TorchHandler extends Handler
    {
        private WeakReference<TorchDialog> owner;

        private TorchHandler(TorchDialog dialog)
        {
            owner = new WeakReference<TorchDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            TorchDialog dialog = owner.get();
            if (dialog == null)
                return;

            if (!dialog.dialog.isShowing())
                return;

            switch (msg.what)
            {
                case 0:
                {
                    // Each step checks flashOn again, so clearing it ends the chain at the next
                    // message even if that message was not removed.
                    if (dialog.flashOn)
                    {
                        dialog.openTorch();
                        sendEmptyMessageDelayed(1, 300);
                    }
                }
                break;
                case 1:
                {
                    if (dialog.flashOn)
                    {
                        dialog.closeTorch();
                        sendEmptyMessageDelayed(0, 300);
                    }
                }
                break;
            }
        }
    }

    /**
     * Turns the light on and returns true when no exception was thrown; any exception is printed,
     * logged and returned as false, and callers change their state only on true.
     */
    final boolean openTorch()
    {
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                if (camera == null)
                    camera = Camera.open(0);

                if (camera != null)
                {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    camera.startPreview();
                }
            }
            else
            {
                if (null == cameraManager)
                    cameraManager = (CameraManager) dialog.getContext().getSystemService(Context.CAMERA_SERVICE);
                // No open camera is held on this path; torch mode is set on the camera with id
                // "0".
                cameraManager.setTorchMode("0", true);
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLogger.logErrorWithThrowable(AppLogger.location2, "", e);
            return false;
        }
    }

    /**
     * Mirrors openTorch with the flash mode off or torch mode false; on the pre-M path it opens
     * the camera if none is held yet, and it returns false only when an exception was thrown.
     */
    final boolean closeTorch()
    {
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                if (camera == null)
                    camera = Camera.open(0);

                if (camera != null)
                {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.startPreview();
                }
            }
            else
            {
                if (null == cameraManager)
                    cameraManager = (CameraManager) dialog.getContext().getSystemService(Context.CAMERA_SERVICE);
                cameraManager.setTorchMode("0", false);
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLogger.logErrorWithThrowable(AppLogger.location2, "", e);
            return false;
        }
    }
}
