/*
 * Starts the resources service and the main screen under Robolectric on a 360x640 dp xhdpi screen.
 * It waits until both the video list and the notices have arrived, then two more seconds. It
 * prints the toolbar title, the three labels of each visible video row and each notice title.
 * Last, it draws the whole window into a bitmap and writes it as a PNG under target/screens.
 */
package cn.jalvivo.l2ea;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import cn.jalvivo.l2ea.datas.Notice;
import cn.jalvivo.l2ea.views.ImageCell;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (README: mvn -B test -Dtest=Launch): runs the app as Android would start it against the
 * stub servers, prints the main screen and saves a screenshot of it to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Host.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.until(() -> activity.videos.size() > 0 && activity.notices.size() > 0);
        long shown = System.currentTimeMillis() + 2000;
        // The deadline is computed once before the wait, so the condition turns true only after
        // two seconds of wall-clock time have passed.
        Host.until(() -> System.currentTimeMillis() > shown);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only CellView rows are printed; any other child of the list is skipped.
            if (row instanceof MainActivity.CellView) {
                ImageCell<?> cell = (ImageCell<?>) ((MainActivity.CellView) row).getContentView();
                // Adding the first visible position turns the child index into the adapter
                // position; with position 3 shown first, child 0 prints as Row 3.
                System.out.println("Row " + (list.getFirstVisiblePosition() + i) + ": " + cell.getTitleLabel().getText()
                        + " | " + cell.getDescriptionLabel().getText() + " | " + cell.getOtherLabel().getText());
            }
        }
        for (Notice notice : activity.notices)
            System.out.println("Notice: " + notice.title);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // The directory is created first, because FileOutputStream throws if target/screens does
        // not exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
