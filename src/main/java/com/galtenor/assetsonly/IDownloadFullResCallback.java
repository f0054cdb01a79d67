package com.galtenor.assetsonly;

/**
 * Result of LebianSdk.downloadFullRes: 0 all resources downloaded, -1 the download failed, -2 no
 * download was running when the start timeout ran out, -5 the SDK is absent, -6 the start threw.
 */
public interface IDownloadFullResCallback {
    void onDownloadResult(int result);
}
