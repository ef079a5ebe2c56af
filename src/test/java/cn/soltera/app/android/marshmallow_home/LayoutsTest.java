package cn.soltera.app.android.marshmallow_home;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.myzm.marshmallow_home.R;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    // Every layout of the app, the device-model variants no job test reaches included, inflates with the
    // app's theme: its custom views exist under the names the XML gives and take their attributes.
    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<String> failed = new ArrayList<>();
        // The path is relative to the working directory. If the directory is absent, listFiles
        // returns null and the loop throws.
        for (File file : new File("src/main/res/layout").listFiles()) {
            // File names must match the R.layout field names. getField throws a checked exception
            // that is not caught here, so an unknown name fails the test at once.
            String name = file.getName().replace(".xml", "");
            try {
                // The parent is passed with attachToRoot false so the root's layout parameters
                // resolve without adding it.
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(inflater.getContext()), false);
            } catch (RuntimeException e) {
                // Failures are collected, so one run lists every broken layout instead of stopping
                // at the first.
                failed.add(name + ": " + e);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
