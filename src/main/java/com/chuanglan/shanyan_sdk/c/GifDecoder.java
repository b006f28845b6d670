/*
 * Animates a GIF as the background of a view through one shared instance. setSource stores the
 * stream, closing any previous one; display decodes it into a Movie, creates a bitmap and canvas
 * of the movie's size and posts frameUpdater. frameUpdater draws the current frame and reposts
 * itself every 16 ms on the same Handler. release clears the view, so the next run draws once
 * without showing it and stops rescheduling.
 */
package com.chuanglan.shanyan_sdk.c;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * gif动图展示管理类
 */
public class GifDecoder {
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * all frame updates run on that thread.
     */
    private Handler handler = new Handler();

    private static final String TAG="GifDecoder";
    private View view;
    public static final int backgroundColor= Color.parseColor("#FFFFFF");   //PaintColor,白色
    private Movie movie;                                                    //需要展示的图片
    private Canvas canvas;
    private Bitmap bitmap;
    private final long frameDelayMs = 16L;                                  //每帧刷新间隔
    private Paint paint;
    private InputStream inputStream;

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile GifDecoder instance;

    /**
     * 获得单例的类
     */
    public static GifDecoder getInstance() {
        if (instance == null) {
            synchronized (GifDecoder.class) {
                if (instance == null) {
                    instance = new GifDecoder();
                }
            }
        }
        return instance;
    }

    /**
     * 渲染到画布上
     * 设置背景色，背景图，开始绘制图片
     */
    private void drawFrame() {
        this.canvas.save();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(backgroundColor);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.canvas.drawPaint(this.paint);
        // The frame is picked by wall-clock time modulo the duration, so playback loops; a zero
        // duration makes this throw ArithmeticException, which frameUpdater logs and does not
        // repost.
        this.movie.setTime((int) (System.currentTimeMillis() % (long) this.movie.duration()));
        this.movie.draw(this.canvas, 0.0F, 0.0F);
        // A new drawable wrapping the same bitmap is set each frame so the view shows the freshly
        // drawn pixels.
        BitmapDrawable bd = new BitmapDrawable(this.bitmap);
        if (this.view != null) {
            this.view.setBackground(bd);
        }
        this.canvas.restore();
    }

    private Runnable frameUpdater = new Runnable() {
        public void run() {
            try {
                drawFrame();
                // Rescheduling depends only on view being non-null, which is how release ends the
                // loop.
                if (view != null) {
                    handler.postDelayed(frameUpdater, frameDelayMs);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG,"e="+e.toString());
            }

        }
    };

    /**
     * 设置inputStream
     * @param inputStream
     */
    public GifDecoder setSource(InputStream inputStream) {
        setInputStream(inputStream);
        return this;
    }

    /**
     * 展示gif图
     * @param view
     */
    public void display(View view) {
        // The view is replaced before any check, so even a call with no stream set changes which
        // view later frames target.
        this.view = view;
        if (inputStream == null) {
            return;
        }
        if (view == null) {
            LogUtil.e(TAG, "imagetView can not be null");
            return;
        }
        this.movie = Movie.decodeStream(inputStream);

        if (this.movie == null) {
            LogUtil.e(TAG, "Illegal gif file");
            return;
        }
        // A movie with zero width or height gets no bitmap and nothing is posted.
        if (this.movie.width() > 0 && this.movie.height() > 0) {
            //创建bitmap
            bitmap = Bitmap.createBitmap(this.movie.width(), this.movie.height(), Bitmap.Config.RGB_565);
            //获得画布
            canvas = new Canvas(this.bitmap);
            handler.post(frameUpdater);
        }
    }

    /**
     * 解除view，停止刷新
     */
    public void release() {
        if (view != null) {
            view = null;
        }
    }

    public void setInputStream(InputStream inputStream) {
        // The previous stream is closed before being replaced; an IOException there is only
        // printed.
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

}
