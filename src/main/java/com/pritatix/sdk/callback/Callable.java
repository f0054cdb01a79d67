package com.pritatix.sdk.callback;

/**
 * The SDK's one-argument answer, used for every asynchronous result.
 */
public interface Callable<T> {
    void call(T t);
}
