/*
 * A vertical A–Z plus "#" index bar that scrolls a bound ListView to the section of the touched
 * letter, shows a large bubble with that letter, and slides a round theme-colored indicator to the
 * chosen row. Callers hand it the surrounding RelativeLayout through bindLayout, the list through
 * setListView, and a letter-to-position map through setAlphaIndexer; until both bindings exist,
 * touches get only the plain ImageButton handling. On each down or move, the touch y is turned
 * into a row of letters, a letter with no key falls back to the nearest key, and the list jumps
 * there. On up, the indicator animates to its resting row and that row is lit white.
 * DismissHandler hides the bubble 1.5 s after the last jump, and the indicator itself is built on
 * the first bound touch from the bar's measured height.
 */
package com.obvetro.loc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class QuickAlphabeticBar extends ImageButton {
    private static final int TEXTSIZE = 12;
    /**
     * Maps a section key to the adapter position of its first row. Keys are compared
     * case-insensitively with entries of letters, and a null map would throw on the first bound
     * touch at containsKey.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Created in bindLayout, so it is null before binding; ACTION_UP checks for that before
     * posting the delayed highlight.
     */
    private Handler handler;

    private ImageView indicatorImage;
    private LinearLayout selectedLetterLayout;
    private RelativeLayout rootLayout;

    private TextView selectedLetterView;

    private ListView listView;

    /**
     * Height given to the first setHeight call; each row spans barHeight / letterCount pixels.
     */
    private float barHeight;

    /**
     * Row under the finger, as an index into letters.
     */
    private int currentIndex = 0;

    /**
     * -1 when the touched letter has its own key; otherwise the row of the nearest key used in its
     * place, computed as that key's distance from "a".
     */
    private int matchIndex;
    /**
     * Row where the indicator rests after the last ACTION_UP; the next animation starts from this
     * row's top.
     */
    private int previousIndex;
    /**
     * Milliseconds the selected-letter bubble stays visible after the last jump.
     */
    private final static int SHOW_TIME = 1500;

    private boolean smallScreen = false;

    private TextView poundLetter;
    private TextView letterA;
    private TextView letterB;
    private TextView letterC;
    private TextView letterD;
    private TextView letterE;
    private TextView letterF;
    private TextView letterG;
    private TextView letterH;
    private TextView letterI;
    private TextView letterJ;
    private TextView letterK;
    private TextView letterL;
    private TextView letterM;
    private TextView letterN;
    private TextView letterO;
    private TextView letterP;
    private TextView letterQ;
    private TextView letterR;
    private TextView letterS;
    private TextView letterT;
    private TextView letterU;
    private TextView letterV;
    private TextView letterW;
    private TextView letterX;
    private TextView letterY;
    private TextView letterZ;

    private TextView currentAlphaView;

    private int themeColor;

    /**
     * Set to letters.length, 27, in bindLayout; the touch handler divides the bar height by it, so
     * bindLayout must come first.
     */
    private int letterCount;

    /**
     * The index order is shared with getLetterView and setPressedTextColor: 0–25 are A–Z and 26 is
     * "#". The y-to-row mapping treats index 0 as the top row and "#" as the bottom one.
     */
    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private Context context;
    private DismissHandler dismissHandler;

    /**
     * Both flags must be true before onTouchEvent does anything beyond the ImageButton default.
     */
    private boolean layoutAttached;
    private boolean listAttached;

    /**
     * The map starts empty, so touches before setAlphaIndexer resolve no key and leave the list
     * where it is.
     */
    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutAttached = false;
        listAttached = false;
        alphaIndexer = new HashMap<String, Integer>();
        this.context = context;
        dismissHandler = new DismissHandler(this);
    }

    @Override
    public void setPressed(boolean pressed) {
        // A press that arrives while the parent is already pressed is ignored, so a pressed state
        // passed down from the parent does not give the bar its pressed look; un-pressing is never
        // blocked.
        if (pressed && ((View) (this.getParent())).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }

    // 点击QuickAlphabeticBar时显示的圆圈样式
    private Bitmap tintBitmap(int color) {
        // Recolors the bubble image: extractAlpha keeps only its transparency, and drawing that
        // mask with a solid-color paint fills each opaque pixel with color while transparent
        // pixels stay clear. The identity matrix draws the mask at the origin of an empty bitmap
        // of the same size.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.quickalphabeticbar_pressed_letter_bg, new BitmapFactory.Options());
        Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(alphaBitmap);
        Paint paint = new Paint();
        paint.setColor(color);

        Matrix matrix = new Matrix();
        canvas.drawBitmap(bitmap.extractAlpha(), matrix, paint);
        return alphaBitmap;
    }

    /**
     * Must run before any touch is handled: it looks up the bubble and every letter label in
     * layout, so layout has to contain all those ids, and it sets letterCount and handler, which
     * the touch path uses.
     */
    public final void bindLayout(RelativeLayout layout) {
        layoutAttached = true;
        rootLayout = layout;
        selectedLetterView = (TextView) layout.findViewById(R.id.tv_showSelectedLetter);
        selectedLetterView.setTypeface(Typeface.createFromAsset(context.getAssets(), "zimu.ttf"));
        themeColor = UiUtils.getColorRes(R.color.theme);
        Bitmap bitmap = tintBitmap(themeColor);

        // The bubble gets the tinted image as background and starts hidden; it appears only while
        // the list is being jumped from the bar.
        UiUtils.setViewBackground(selectedLetterView, new BitmapDrawable(context.getResources(), bitmap));
        selectedLetterView.setVisibility(View.GONE);
        poundLetter = (TextView) layout.findViewById(R.id.v_pound);
        letterA = (TextView) layout.findViewById(R.id.v_a);
        letterB = (TextView) layout.findViewById(R.id.v_b);
        letterC = (TextView) layout.findViewById(R.id.v_c);
        letterD = (TextView) layout.findViewById(R.id.v_d);
        letterE = (TextView) layout.findViewById(R.id.v_e);
        letterF = (TextView) layout.findViewById(R.id.v_f);
        letterG = (TextView) layout.findViewById(R.id.v_g);
        letterH = (TextView) layout.findViewById(R.id.v_h);
        letterI = (TextView) layout.findViewById(R.id.v_i);
        letterJ = (TextView) layout.findViewById(R.id.v_j);
        letterK = (TextView) layout.findViewById(R.id.v_k);
        letterL = (TextView) layout.findViewById(R.id.v_l);
        letterM = (TextView) layout.findViewById(R.id.v_m);
        letterN = (TextView) layout.findViewById(R.id.v_n);
        letterO = (TextView) layout.findViewById(R.id.v_o);
        letterP = (TextView) layout.findViewById(R.id.v_p);
        letterQ = (TextView) layout.findViewById(R.id.v_q);
        letterR = (TextView) layout.findViewById(R.id.v_r);
        letterS = (TextView) layout.findViewById(R.id.v_s);
        letterT = (TextView) layout.findViewById(R.id.v_t);
        letterU = (TextView) layout.findViewById(R.id.v_u);
        letterV = (TextView) layout.findViewById(R.id.v_v);
        letterW = (TextView) layout.findViewById(R.id.v_w);
        letterX = (TextView) layout.findViewById(R.id.v_x);
        letterY = (TextView) layout.findViewById(R.id.v_y);
        letterZ = (TextView) layout.findViewById(R.id.v_z);
        handler = new Handler();
        letterCount = letters.length;
        currentAlphaView = (TextView) layout.findViewById(R.id.tv_currentAlpha);

        // Small screens get a smaller size on every label; A–Z share ts, while the pound,
        // current-letter and bubble labels each get their own size.
        smallScreen = ScreenUtil.isSmallScreen();

        poundLetter.setTextSize(smallScreen ? 13 : 15);
        currentAlphaView.setTextSize(smallScreen ? 15 : 18);
        selectedLetterView.setTextSize(smallScreen ? 17 : 20);
        int ts = smallScreen ? 10 : TEXTSIZE;
        letterA.setTextSize(ts);
        letterB.setTextSize(ts);
        letterC.setTextSize(ts);
        letterD.setTextSize(ts);
        letterE.setTextSize(ts);
        letterF.setTextSize(ts);
        letterG.setTextSize(ts);
        letterH.setTextSize(ts);
        letterI.setTextSize(ts);
        letterJ.setTextSize(ts);
        letterK.setTextSize(ts);
        letterL.setTextSize(ts);
        letterM.setTextSize(ts);
        letterN.setTextSize(ts);
        letterO.setTextSize(ts);
        letterP.setTextSize(ts);
        letterQ.setTextSize(ts);
        letterR.setTextSize(ts);
        letterS.setTextSize(ts);
        letterT.setTextSize(ts);
        letterU.setTextSize(ts);
        letterV.setTextSize(ts);
        letterW.setTextSize(ts);
        letterX.setTextSize(ts);
        letterY.setTextSize(ts);
        letterZ.setTextSize(ts);

    }

    public void setListView(ListView list) {
        listAttached = true;
        listView = list;
    }

    /**
     * The body runs only once: after selectedLetterLayout is found, later calls change nothing, so
     * barHeight keeps the height passed the first time, which is the bar's getHeight() at its
     * first bound touch.
     */
    public void setHeight(float height) {
        if (selectedLetterLayout == null) {

            barHeight = height;
            selectedLetterLayout = (LinearLayout) rootLayout.findViewById(R.id.ll_showSelectedLetter);
            indicatorImage = new ImageView(context);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            // Indicator diameter is about one row: for height 540, 540 / 27 + 1.5 = 21.5,
            // truncated to 21 px.
            int size = (int) (height / 27 + 1.5);
            drawable.setSize(size, size);
            drawable.setColor(themeColor);
            UiUtils.setViewBackground(indicatorImage, drawable);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 0;
            selectedLetterLayout.addView(indicatorImage, layoutParams);


            // Lights the starting row; currentIndex is 0 on first use, so A is shown white.
            setPressedTextColor(currentIndex);
        }
    }

    public void setAlphaIndexer(HashMap<String, Integer> indexer) {
        // Locks the interned string literal "alphaIndexer", the same object onTouchEvent locks, so
        // swapping the map cannot interleave with a touch that is reading it.
        synchronized ("alphaIndexer") {
            alphaIndexer = indexer;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        boolean action = false;
        synchronized ("alphaIndexer") {
            if (listAttached && layoutAttached) {
                // Only the first call acts, so the indicator is built once the bar has a measured
                // height.
                this.setHeight(getHeight());

                // ACTION_DOWN and ACTION_MOVE both resolve the row and jump the list; only DOWN
                // also animates the indicator.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        // All 27 labels are reset to grey first, so no row stays white while the
                        // finger is on the bar; the final row is lit again after ACTION_UP.
                        TextView v2 = (TextView) rootLayout.findViewById(R.id.v_pound);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_a);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_b);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_c);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_d);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_e);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_f);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_g);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_h);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_i);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_j);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_k);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_l);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_m);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_n);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_o);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_p);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_q);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_r);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_s);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_t);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_u);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_v);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_w);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_x);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_y);
                        v2.setTextColor(0xff999999);
                        v2 = (TextView) rootLayout.findViewById(R.id.v_z);
                        v2.setTextColor(0xff999999);
                        float y = event.getY();
                        // Touches above the bar clamp to row 0; touches below it produce a row
                        // past the end and are skipped by the index check.
                        if (y < 0) {
                            y = 0;
                        }
                        // Example: barHeight 540 gives f = 20, so y = 45 maps to index 2, "C"; y =
                        // 540 gives 27, which is out of range and does nothing.
                        float f = barHeight / letterCount;
                        int index = (int) (y / f);
                        if (index < letterCount) {
                            String key = letters[index];
                            String currentLetter = "0";
                            // For a letter with no key, the loop keeps the key with the smallest
                            // absolute compareToIgnoreCase value against it; for single characters
                            // that is their distance, so key "B" scores 1 against "C". The seed
                            // "0" scores at least 49 against any letter, so any letter key
                            // replaces it, and ties keep the first key met in HashMap order.
                            if (!alphaIndexer.containsKey(key)) {
                                for (String str : alphaIndexer.keySet()) {
                                    int num_str;
                                    int num_current;
                                    // The "#" row measures distance to "z" instead, so the key
                                    // closest to "z" is used for it.
                                    if (!key.equals("#")) {
                                        num_str = Math.abs(str.compareToIgnoreCase(key));
                                        num_current = Math.abs(currentLetter.compareToIgnoreCase(key));

                                    } else {
                                        num_str = Math.abs(str.compareToIgnoreCase("z"));
                                        num_current = Math.abs(currentLetter.compareToIgnoreCase("z"));
                                    }
                                    if (num_str < num_current) {
                                        currentLetter = str;
                                        currentIndex = index;
                                        // matchIndex becomes the chosen key's offset from "a",
                                        // e.g. "E" gives 4, which is its row in letters.
                                        matchIndex = currentLetter.compareToIgnoreCase("a");
                                    }
                                }
                                // With an empty map, key stays "0", nothing jumps and the bubble
                                // is not shown.
                                key = currentLetter;
                            } else {
                                matchIndex = -1;
                                currentIndex = index;
                            }

                            if (!key.equals("0")) {

                                // A key reaching here is in the map, so get returns a position to
                                // unbox. Header views shift adapter positions, hence the added
                                // header count; the -1 offset puts the section's first row one
                                // pixel above the list top.
                                int position = alphaIndexer.get(key);

                                if (listView.getHeaderViewsCount() > 0) {
                                    listView.setSelectionFromTop(position
                                            + listView.getHeaderViewsCount(), -1);
                                } else {
                                    listView.setSelectionFromTop(position, -1);
                                }

                                // The bubble shows the touched letter, even when the list jumped
                                // to a nearest key instead.
                                selectedLetterView.setText(letters[index]);
                                selectedLetterView.setVisibility(View.VISIBLE);

                                // Dropping pending dismiss messages restarts the 1.5 s countdown
                                // on every jump, so the bubble hides only after jumping stops.
                                dismissHandler.removeMessages(0);
                                dismissHandler.sendEmptyMessageDelayed(0, SHOW_TIME);
                            }
                        }

                        // On DOWN with a nearest-key match, the indicator slides from its resting
                        // row to the touched row. The ABSOLUTE values are label tops, taken as
                        // offsets from the indicator's own laid-out position, and fillAfter keeps
                        // it at the end point.
                        if (event.getAction() == MotionEvent.ACTION_DOWN && matchIndex != -1) {
                            TranslateAnimation transAnimation;
                            transAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.ABSOLUTE, getLetterView(previousIndex).getTop(),
                                    Animation.ABSOLUTE, getLetterView(currentIndex).getTop());
                            transAnimation.setDuration(100);
                            transAnimation.setRepeatCount(0); //设置重复次数。动画的repeatCount值表示动画重复的次数。
                            transAnimation.setFillAfter(true);
                            indicatorImage.startAnimation(transAnimation);
                        }
                        break;
                    }

                    // ACTION_UP does not read the touch position; it settles on the rows resolved
                    // by the last DOWN or MOVE.
                    case MotionEvent.ACTION_UP: {
                        if (handler != null) {
                            // The white highlight is posted 200 ms later, which is no earlier than
                            // the 100 or 200 ms slide below ends.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (matchIndex == -1) {
                                        setPressedTextColor(currentIndex);
                                    } else {
                                        setPressedTextColor(matchIndex);
                                    }
                                }
                            }, 200);
                        }

                        TranslateAnimation transAnimation;
                        // With a nearest-key match, the indicator moves from the touched row to
                        // the row of the key actually used; with an exact hit, it moves from the
                        // previous resting row to the touched row.
                        if (matchIndex != -1) {
                            transAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.ABSOLUTE, getLetterView(currentIndex).getTop(),
                                    Animation.ABSOLUTE, getLetterView(matchIndex).getTop());
                            transAnimation.setDuration(100);
                            transAnimation.setRepeatCount(0); //设置重复次数。动画的repeatCount值表示动画重复的次数。
                            transAnimation.setFillAfter(true);
                            indicatorImage.startAnimation(transAnimation);
                        } else {
                            transAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.ABSOLUTE, getLetterView(previousIndex).getTop(),
                                    Animation.ABSOLUTE, getLetterView(currentIndex).getTop());
                            transAnimation.setDuration(200);
                            transAnimation.setRepeatCount(0); //设置重复次数。动画的repeatCount值表示动画重复的次数。
                            transAnimation.setFillAfter(true);
                            indicatorImage.startAnimation(transAnimation);
                        }

                        // Records the row where the indicator ends, so the next animation starts
                        // from there.
                        previousIndex = (matchIndex == -1) ? currentIndex : matchIndex;

                        break;
                    }
                }
            }
            // Called whether or not the bar is bound, so the ImageButton keeps its own press and
            // click handling; its result is returned.
            action = super.onTouchEvent(event);
        }
        return action;
    }


    /**
     * Maps a row of letters to its label field; 26 and any value outside 0–26 fall back to the
     * pound label, so the animation code gets a label even for such rows.
     */
    private TextView getLetterView(int index) {
        if (index == 26) {
            return poundLetter;
        } else if (index == 0) {
            return letterA;
        } else if (index == 1) {
            return letterB;
        } else if (index == 2) {
            return letterC;
        } else if (index == 3) {
            return letterD;
        } else if (index == 4) {
            return letterE;
        } else if (index == 5) {
            return letterF;
        } else if (index == 6) {
            return letterG;
        } else if (index == 7) {
            return letterH;
        } else if (index == 8) {
            return letterI;
        } else if (index == 9) {
            return letterJ;
        } else if (index == 10) {
            return letterK;
        } else if (index == 11) {
            return letterL;
        } else if (index == 12) {
            return letterM;
        } else if (index == 13) {
            return letterN;
        } else if (index == 14) {
            return letterO;
        } else if (index == 15) {
            return letterP;
        } else if (index == 16) {
            return letterQ;
        } else if (index == 17) {
            return letterR;
        } else if (index == 18) {
            return letterS;
        } else if (index == 19) {
            return letterT;
        } else if (index == 20) {
            return letterU;
        } else if (index == 21) {
            return letterV;
        } else if (index == 22) {
            return letterW;
        } else if (index == 23) {
            return letterX;
        } else if (index == 24) {
            return letterY;
        } else if (index == 25) {
            return letterZ;
        } else {
            return poundLetter;
        }

    }

    /**
     * Lights one label white by looking up its id in rootLayout; values outside 0–26, such as -1,
     * change nothing. Unlike the touch path, it does not grey the other labels.
     */
    public void setPressedTextColor(int index) {
        if (index == 26) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_pound);
            v.setTextColor(0xffffffff);
        } else if (index == 0) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_a);
            v.setTextColor(0xffffffff);
        } else if (index == 1) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_b);
            v.setTextColor(0xffffffff);
        } else if (index == 2) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_c);
            v.setTextColor(0xffffffff);
        } else if (index == 3) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_d);
            v.setTextColor(0xffffffff);
        } else if (index == 4) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_e);
            v.setTextColor(0xffffffff);
        } else if (index == 5) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_f);
            v.setTextColor(0xffffffff);
        } else if (index == 6) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_g);
            v.setTextColor(0xffffffff);
        } else if (index == 7) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_h);
            v.setTextColor(0xffffffff);
        } else if (index == 8) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_i);
            v.setTextColor(0xffffffff);
        } else if (index == 9) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_j);
            v.setTextColor(0xffffffff);
        } else if (index == 10) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_k);
            v.setTextColor(0xffffffff);
        } else if (index == 11) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_l);
            v.setTextColor(0xffffffff);
        } else if (index == 12) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_m);
            v.setTextColor(0xffffffff);
        } else if (index == 13) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_n);
            v.setTextColor(0xffffffff);
        } else if (index == 14) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_o);
            v.setTextColor(0xffffffff);
        } else if (index == 15) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_p);
            v.setTextColor(0xffffffff);
        } else if (index == 16) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_q);
            v.setTextColor(0xffffffff);
        } else if (index == 17) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_r);
            v.setTextColor(0xffffffff);
        } else if (index == 18) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_s);
            v.setTextColor(0xffffffff);
        } else if (index == 19) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_t);
            v.setTextColor(0xffffffff);
        } else if (index == 20) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_u);
            v.setTextColor(0xffffffff);
        } else if (index == 21) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_v);
            v.setTextColor(0xffffffff);
        } else if (index == 22) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_w);
            v.setTextColor(0xffffffff);
        } else if (index == 23) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_x);
            v.setTextColor(0xffffffff);
        } else if (index == 24) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_y);
            v.setTextColor(0xffffffff);
        } else if (index == 25) {
            TextView v = (TextView) rootLayout.findViewById(R.id.v_z);
            v.setTextColor(0xffffffff);
        }
    }

    /**
     * Hides the bubble when its delayed message arrives. It holds the bar only through a
     * WeakReference, so a pending SHOW_TIME message does not keep the bar reachable, and if the
     * bar has been collected the message is dropped. Built with the no-argument constructor, it
     * runs on the looper of the thread that constructed the bar.
     */
    static final class DismissHandler extends android.os.Handler {
        private WeakReference<QuickAlphabeticBar> barRef;

        private DismissHandler(QuickAlphabeticBar bar) {
            barRef = new WeakReference<QuickAlphabeticBar>(bar);
        }

        @Override
        final public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            QuickAlphabeticBar bar = barRef.get();
            if (bar == null) {
                return;
            }
            bar.selectedLetterView.setVisibility(View.GONE);
        }
    }
}
