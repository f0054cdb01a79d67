package com.galtenor.assetsonly;

/**
 * Result of LebianSdk.queryUpdate: 1 an update is out, 0 none, -1 the start threw, -2 the SDK is
 * absent, -3 disabled, -4 no answer in time, -5 the version check failed.
 */
public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
