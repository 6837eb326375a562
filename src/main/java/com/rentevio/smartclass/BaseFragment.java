package com.rentevio.smartclass;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's fragments: lets background work hand results to the UI while the fragment
 * is in the foreground.
 */
public class BaseFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> foregroundTasks = new ArrayList<>();

    /**
     * Runs the task on the UI thread while the fragment is resumed, else when it next resumes.
     * Tasks still waiting when the fragment is destroyed are dropped. Any thread may call it.
     */
    protected final void handleTaskInForeground(Runnable task) {
        handler.post(() -> {
            if (isResumed()) {
                task.run();
            } else if (isAdded()) {
                foregroundTasks.add(task);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        final List<Runnable> tasks = new ArrayList<>(foregroundTasks);
        foregroundTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        foregroundTasks.clear();
    }
}
