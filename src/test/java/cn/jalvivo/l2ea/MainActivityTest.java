package cn.jalvivo.l2ea;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import cn.jalvivo.l2ea.views.ImageCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() {
        Host.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsTheNewestVideos() {
        Host.until(() -> activity.videos.size() >= 14);
        ListView list = activity.findViewById(R.id.list_view);
        ImageCell<?> first = (ImageCell<?>) ((MainActivity.CellView) list.getAdapter().getView(0, null, list)).getContentView();
        assertEquals("猫咪大冒险", first.getTitleLabel().getText().toString());
    }
}
