package com.dalmetix.wallet.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that are alive, in the order they were created. BaseActivity adds and removes
 * itself.
 */
public class ActivityRouter {

    private static final ActivityRouter instance = new ActivityRouter();

    /**
     * Kept in creation order; only add and remove change it.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityRouter getInstance() {
        return instance;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Drops every activity of this class from the list without finishing it.
     */
    public void remove(Class<?> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            // Exact class match, so subclasses stay in the list.
            if (activities.get(i).getClass() == cls) {
                activities.remove(i);
            }
        }
    }

    /**
     * Finishes every activity except those of the given class; null finishes them all.
     */
    public void finishAllExcept(Class<?> cls) {
        // Iterates a copy because entries are removed inside the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            // getClass() is never null, so a null argument finishes every activity; subclasses of
            // cls are finished too.
            if (activity.getClass() != cls) {
                activity.finish();
                activities.remove(activity);
            }
        }
    }
}
