package com.pritatix.sdk.plug.base;

import android.content.Context;

import com.pritatix.sdk.callback.Callable;

/**
 * A tool plug: an outside service the SDK reaches by name (PlugManager). params[0] names the
 * plug's method; the plug answers through callable.
 */
public interface ToolPlug {
    void start(Context context, Callable<Object> callable, Object... params);
}
