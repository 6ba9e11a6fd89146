// Stand-in for the app-locker library's password dots (thirdparty.locker.view.PasswordDotText), which is not available here.
package thirdparty.locker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView that shows one dot for each character of the text it is given.
 */
public class PasswordDotText extends TextView {
    private static final char DOT = '\u25CF';

    public PasswordDotText(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public PasswordDotText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        int length = text == null ? 0 : text.length();
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                dots.append(' ');
            }
            dots.append(DOT);
        }
        super.setText(dots, type);
    }
}
