package cn.jalvivo.l2ea;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.jalvivo.l2ea.utils.Tools;

import java.util.ArrayList;

/**
 * Base activity: owns one Tools and tells registered views to free their resources in onDestroy.
 */
public class L2eActivity extends AppCompatActivity {
    public interface OnReleaseListener {
        void onRelease();
    }

    private Tools tools;
    private ArrayList<OnReleaseListener> releaseListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here, so its Handler belongs to the main thread whichever thread calls getTools.
        tools = new Tools(this);
    }

    public Tools getTools() {
        return tools;
    }

    public void addRelease(OnReleaseListener listener) {
        releaseListeners.add(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (OnReleaseListener listener : releaseListeners) {
            listener.onRelease();
        }
        releaseListeners.clear();
    }
}
