// Stand-in for the app-locker library's e-mail image helper (thirdparty.locker.util.EmailImageHelper), which is not available here.
package thirdparty.locker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a lock pattern (cell indexes '0'..'8' of a 3x3 grid, row by row, as PatternView gives them)
 * as a picture to be mailed.
 */
public class EmailImageHelper {
    private static final int GRID = 3;

    /**
     * Writes a size x size PNG of the pattern under the app's cache folder.
     *
     * @return the file's path, or "" when it could not be written
     */
    public static String createImageForEmail(Context context, char[] pattern, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float cell = size / (float) GRID;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < GRID * GRID; i++) {
            canvas.drawCircle(centre(i % GRID, cell), centre(i / GRID, cell), cell / 10, paint);
        }

        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        paint.setStrokeWidth(cell / 12);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < pattern.length; i++) {
            int index = pattern[i] - '0';
            float x = centre(index % GRID, cell);
            float y = centre(index / GRID, cell);
            canvas.drawCircle(x, y, cell / 6, paint);
            if (i > 0) {
                int previous = pattern[i - 1] - '0';
                canvas.drawLine(centre(previous % GRID, cell), centre(previous / GRID, cell), x, y, paint);
            }
        }

        File file = new File(context.getCacheDir(), "pattern_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static float centre(int position, float cell) {
        return cell * position + cell / 2;
    }
}
