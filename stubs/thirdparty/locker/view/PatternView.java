// Stand-in for the app-locker library's pattern lock (thirdparty.locker.view.PatternView), which is not available here.
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A size x size grid of dots (3 x 3 unless setSize says otherwise) on which a pattern is drawn with
 * one finger. The pattern string is the touched cell indexes in order, each as one character
 * ('0' + row * size + column), e.g. "0124" for top-left, top-middle, top-right, centre.
 */
public class PatternView extends View {

    public interface PatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        /** The finger was lifted after at least one cell. */
        void onPatternDetected();
    }

    /** How the drawn pattern is shown: normally, or in red as a wrong one. */
    public enum DisplayMode {
        Correct, Wrong
    }

    private static final int DEFAULT_SIZE_DP = 240;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> cells = new ArrayList<Integer>();
    private int size = 3;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    private boolean touching;
    private float touchX;
    private float touchY;
    private PatternListener listener;

    public PatternView(Context context) {
        super(context);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        this.size = size;
        clearPattern();
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    /** Removes the pattern and shows the grid normally again. */
    public void clearPattern() {
        cells.clear();
        touching = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    public String getPatternString() {
        StringBuilder pattern = new StringBuilder();
        for (int cell : cells) {
            pattern.append((char) ('0' + cell));
        }
        return pattern.toString();
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
    }

    private float cellSide() {
        return Math.min(getWidth(), getHeight()) / (float) size;
    }

    private float cellX(int cell) {
        return (getWidth() - cellSide() * size) / 2 + cellSide() * (cell % size + 0.5f);
    }

    private float cellY(int cell) {
        return (getHeight() - cellSide() * size) / 2 + cellSide() * (cell / size + 0.5f);
    }

    /** The cell whose dot is within reach of the point, or -1. */
    private int cellAt(float x, float y) {
        float reach = cellSide() * 0.35f;
        for (int cell = 0; cell < size * size; cell++) {
            float dx = x - cellX(cell);
            float dy = y - cellY(cell);
            if (dx * dx + dy * dy <= reach * reach) {
                return cell;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!cells.isEmpty()) {
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                touching = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                if (!cells.isEmpty() && listener != null) {
                    listener.onPatternDetected();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
        }
        invalidate();
        return true;
    }

    private void addCellAt(float x, float y) {
        int cell = cellAt(x, y);
        if (cell >= 0 && !cells.contains(cell)) {
            cells.add(cell);
            if (listener != null) {
                listener.onPatternCellAdded();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = cellSide();
        int color = displayMode == DisplayMode.Wrong ? Color.rgb(0xF4, 0x43, 0x36) : Color.WHITE;

        paint.setStyle(Paint.Style.FILL);
        for (int cell = 0; cell < size * size; cell++) {
            paint.setColor(cells.contains(cell) ? color : Color.argb(0x80, 0xFF, 0xFF, 0xFF));
            canvas.drawCircle(cellX(cell), cellY(cell), side * 0.08f, paint);
        }

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(side * 0.04f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < cells.size(); i++) {
            int cell = cells.get(i);
            canvas.drawCircle(cellX(cell), cellY(cell), side * 0.3f, paint);
            if (i > 0) {
                int previous = cells.get(i - 1);
                canvas.drawLine(cellX(previous), cellY(previous), cellX(cell), cellY(cell), paint);
            }
        }
        if (touching && !cells.isEmpty()) {
            int last = cells.get(cells.size() - 1);
            canvas.drawLine(cellX(last), cellY(last), touchX, touchY, paint);
        }
    }
}
