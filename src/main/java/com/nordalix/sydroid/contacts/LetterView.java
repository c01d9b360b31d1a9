/*
 * Draws a vertical index bar of 28 labels in equal rows and turns touches on it into a selected
 * label. Touch down, or a move onto a new row, highlights that label, shows it in a centered popup
 * and passes it to OnSelectLetterListener. Lifting the finger, or moving off the bar, clears the
 * highlight and dismisses the popup. performNextLetter reports the label after a given one. The
 * context must be an AppCompatActivity, because init casts it to place the popup.
 */
package com.nordalix.sydroid.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.nordalix.sydroid.R;

public class LetterView extends AppCompatButton {
    private static final String TAG = LetterView.class.getCanonicalName();

    /**
     * The array order is the row order: onDraw draws index i in row i, and dispatchTouchEvent maps
     * row i back to the same index.
     */
    private static final String[] ASSORT_TEXT = {"0~9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private Paint paint = new Paint();
    // 当前选中的字母下标
    private int selectIndex = -1;

    private TextView tvLetter;
    private View tvLetterRoot;

    private AppCompatActivity activity;
    public LetterView(@NonNull Context context) {
        this(context, null);
        init(context);
    }

    // 一定要重写两个参数的构造方法 否则无法使用
    public LetterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public LetterView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private OnSelectLetterListener onSelectLetterListener = null;

    public void setOnSelectLetterListener(OnSelectLetterListener onSelectLetterListener) {
        this.onSelectLetterListener = onSelectLetterListener;
    }

    private Context context;
    /**
     * The cast throws ClassCastException for a context that is not an AppCompatActivity. The popup
     * content is inflated here once and reused by every showCenterCharacter call.
     */
    private void init(Context context) {
        this.context = context;
        activity = (AppCompatActivity) context;

        tvLetterRoot = LayoutInflater.from(context).inflate(R.layout.alert_dialog_menu_layout, null);
        tvLetter = tvLetterRoot.findViewById(R.id.content);
    }

    /**
     * 获取下一个字母
     *
     * @param letter 字母
     */
    public void performNextLetter(String letter) {
        if (onSelectLetterListener == null) {
            return;
        }

        // Example: "C" gives index 3, so the listener gets "D". A label that is not in the array
        // leaves index at 0, so the listener gets "A".
        int index = 0;
        for (int i = ASSORT_TEXT.length - 1; i >= 0; --i) {
            if (letter.equals(ASSORT_TEXT[i])) {
                index = i;
                break;
            }
        }

        // "#" is the last label and has no successor, so nothing is reported.
        if (index == ASSORT_TEXT.length - 1) {
            return;
        }

        onSelectLetterListener.onSelectLetter(ASSORT_TEXT[index + 1]);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int textSize;
        int height = getHeight();
        int width = getWidth();
        // 计算每个字母的高度
        int singleHeight = height / ASSORT_TEXT.length;

        // 循环把字母绘制
        for (int i = 0; i < ASSORT_TEXT.length; ++i) {
            paint.setAntiAlias(true); //抗锯齿
            paint.setTypeface(Typeface.DEFAULT_BOLD); //粗体
            // 高亮 选中的字母
            if (i == selectIndex) {
                paint.setColor(context.getResources().getColor(R.color.skyblue));
                paint.setFakeBoldText(true);
                textSize = 50;
                paint.setTextSize(textSize); // 设置字体大小
            } else { // 普通字母
                textSize = 30;
                paint.setTextSize(textSize);
                paint.setColor(context.getResources().getColor(R.color.gray));
            }
            // 将字母绘制到制定x y轴上
            float x = width / 2 - paint.measureText(ASSORT_TEXT[i]) / 2;
            canvas.drawText(ASSORT_TEXT[i], x, singleHeight * i + singleHeight, paint);
            // The reset clears the highlight colour and fake bold, and each pass sets the paint up
            // again.
            paint.reset(); // 重置画笔
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float y = event.getY();
        // Example: with a height of 560, y = 100 gives 100/560*28 = 5, which is "E". A y at or
        // below the bottom edge gives 28 or more and takes the else branch.
        int number = (int) (y / getHeight() * ASSORT_TEXT.length);
        if (number >= 0 && number < ASSORT_TEXT.length) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    closeCenterCharacter();
                    selectIndex = -1;
                    break;
                case MotionEvent.ACTION_DOWN:
                    selectIndex = number;
                    showCenterCharacter(ASSORT_TEXT[number]);
                    if (null != onSelectLetterListener) {
                        onSelectLetterListener.onSelectLetter(ASSORT_TEXT[selectIndex]);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The listener is called only when the row changes, so a drag within one row
                    // reports its label once.
                    if (selectIndex != number) {
                        selectIndex = number;
                        showCenterCharacter(ASSORT_TEXT[number]);
                        if (null != onSelectLetterListener) {
                            onSelectLetterListener.onSelectLetter(ASSORT_TEXT[selectIndex]);
                        }
                    }
                    break;
            }
        } else {
            selectIndex = -1;
            closeCenterCharacter();
        }

         // Every event redraws the bar and is consumed, including touches that land off the
         // labels.
         invalidate();
        return true;
    }

    private PopupWindow window = null;
    /**
     * 关闭屏幕中间显示的字符
     */
    private void closeCenterCharacter() {
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    /**
     * 中间显示的字符
     *
     * @param text 字符
     */
    private void showCenterCharacter(String text) {
        if (null == window) {
            // The popup is 180x180 px, centered on the activity's decor view and not focusable. It
            // is created once per gesture, and later calls only change its text.
            window = new PopupWindow(tvLetterRoot, 180, 180, false);
            window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
        tvLetter.setText(text);
    }

    /**
     * 选择字母回调接口
     */
    public interface OnSelectLetterListener {
        void onSelectLetter(String letter);
    }

}
