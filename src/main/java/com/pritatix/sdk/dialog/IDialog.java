package com.pritatix.sdk.dialog;

/**
 * A dialog DialogStack can stack: show puts it up the first time, hide takes it out of sight,
 * display brings a hidden one back, dismiss closes it for good.
 */
public interface IDialog {
    void show();

    void hide();

    void dismiss();

    void display();
}
