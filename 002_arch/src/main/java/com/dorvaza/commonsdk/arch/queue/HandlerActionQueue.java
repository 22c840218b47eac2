package com.dorvaza.commonsdk.arch.queue;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the actions asked for while a view isn't ready, until a handler can run them.
 * Used only from the main thread.
 */
public class HandlerActionQueue {

    private final List<Runnable> mActions = new ArrayList<>();

    public void post(Runnable action) {
        mActions.add(action);
    }

    public void removeActions() {
        mActions.clear();
    }

    /**
     * Hands each waiting action to the handler, in order, and empties the queue.
     */
    public void executeActions(Handler handler) {
        for (Runnable action : mActions) {
            handler.post(action);
        }
        mActions.clear();
    }
}
