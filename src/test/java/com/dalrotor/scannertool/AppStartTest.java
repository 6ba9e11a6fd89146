/*
 * Runs one Robolectric test that picks the activity and page from system properties and builds the
 * activity through its full start-up. It then drains the main looper, checks the visible page and
 * renders the decor view to a PNG file. Native graphics mode makes the drawing produce real
 * pixels. The fixed qualifiers give every run the same 360x640 dp xhdpi screen.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotor.scannertool.activity.MainActivity;
import com.dalrotor.scannertool.app.ApplicationEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: boots the app as its manifest declares it inside Robolectric, opens MainActivity (or the activity
 * named by -Dstart.activity, e.g. activity.SettingActivity; MainActivity on the page -Dstart.page names: 0 clean,
 * 1 boost, 2 security, else on the start page chosen in Settings, boost by default), lets the main looper run and
 * writes the screen to target/screens/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void start() throws Exception {
        // Confirms that the manifest's application class was created before anything else runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationEx);
        String name = System.getProperty("start.activity", "");
        Class<? extends Activity> cls = name.isEmpty() ? MainActivity.class
                : Class.forName("com.dalrotor.scannertool." + name).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        String page = System.getProperty("start.page", "");
        if (!page.isEmpty()) {
            // A non-numeric page makes parseInt throw.
            intent.putExtra("jump_target", Integer.parseInt(page));
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling runs tasks posted during start-up, such as dialogs that show themselves from a
        // posted call.
        shadowOf(Looper.getMainLooper()).idle();
        if (activity instanceof MainActivity) {
            // a plain launch opens the start page chosen in Settings, boost by default
            int shown = page.isEmpty() ? 1 : Integer.parseInt(page);
            assertTrue(((ViewGroup) activity.findViewById(R.id.layout_page_container)).getChildAt(shown).isShown());
            TextView status = activity.findViewById(R.id.tv_security_status_stub);
            // The status text is required only when the security page (2) is the one shown.
            assertTrue(shown != 2 || status.isShown() && status.getText().length() > 0);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + cls.getSimpleName() + ".png");
        // The folder is relative to the working directory and is created if absent.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        assertTrue(out.length() > 0);
    }
}
