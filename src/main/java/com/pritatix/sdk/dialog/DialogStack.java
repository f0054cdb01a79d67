/*
 * Keeps one process-wide stack of IDialog objects so that only the top one is visible. push hides
 * the current top before showing the new dialog. pop dismisses the top and calls display on the
 * one below it. clear dismisses every entry from the top down. push, pop, isShow and onStart
 * return early when the given Activity is destroyed (checked only on API 17+). All reads and
 * changes of the list happen under the instance's monitor.
 */
package com.pritatix.sdk.dialog;

import android.app.Activity;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * description： 弹窗栈
 */
public class DialogStack {
    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private volatile static DialogStack instance;
    /**
     * The last element is the top, visible dialog; every element below it has been hidden.
     */
    private List<IDialog> dialogStack = new ArrayList<>();

    private DialogStack(){}

    public static DialogStack getInstance () {
        if (instance == null) {
            synchronized (DialogStack.class) {
                if (instance == null) {
                    instance = new DialogStack();
                }
            }
        }
        return instance;
    }

    /**
     * 把一个新的对话框显示到最前端
     * @param dialog
     * @param activity
     */
    public synchronized void push(IDialog dialog, Activity activity) {
        // Activity.isDestroyed exists only from API 17, so on older releases this check is skipped
        // and the push goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(activity.isDestroyed()) {
                return;
            }
        }
        if (dialog == null) {
            return;
        }

        // Only the top is compared, so a dialog that already sits deeper in the stack is added a
        // second time. Example: with [A, B], pushing C hides B, shows C and leaves [A, B, C].
        int size = dialogStack.size();
        if (size > 0) {
            IDialog cur = dialogStack.get(size - 1);
            // 对话框相同 直接返回
            if (cur == dialog) {
                // Pushing the current top again is a no-op, so show is not called twice.
                return;
            }
            cur.hide();
        }
        dialogStack.add(dialog);

        dialog.show();
    }

    public synchronized IDialog pop(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(activity.isDestroyed()) {
                return null;
            }
        }

        int size = dialogStack.size();
        // 当前没有对话框
        if (size < 1) {
            return null;
        }
        IDialog last = dialogStack.remove(size - 1);
        // Example: [A, B, C] loses C, which is dismissed; B then gets display, not show, because
        // push only hid it.
        last.dismiss();


        size = dialogStack.size();
        if (size > 0) {
            IDialog cur = dialogStack.get(size - 1);
            cur.display();
        }
        return last;
    }

    public synchronized boolean isShow(IDialog dialog, Activity activity) {
        // A null dialog is checked before the Activity, so it returns false even when the Activity
        // is null.
        if (dialog == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(activity.isDestroyed()) {
                return false;
            }
        }

        int size = dialogStack.size();
        if (size < 1) {
            return false;
        }

        IDialog last = dialogStack.get(size - 1);

        return last == dialog;
    }

    /**
     * Takes no Activity, so it runs even after destruction; removing from the end dismisses in
     * reverse push order.
     */
    public void clear() {
        synchronized (this) {
            while (dialogStack.size() > 0) {
                IDialog dialog = dialogStack.remove(dialogStack.size() - 1);
                dialog.dismiss();
            }
        }
    }

    public void onStart(Activity activity) {
        synchronized (this) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if(activity.isDestroyed()) {
                    return;
                }
            }

            int size = dialogStack.size();
            // Hides every entry except the top; with zero or one entry nothing changes.
            if (size > 1) {
                for (int i = 0; i < size - 1; ++i) {
                    dialogStack.get(i).hide();
                }
            }
        }
    }
}
