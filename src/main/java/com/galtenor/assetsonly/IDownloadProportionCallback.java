package com.galtenor.assetsonly;

/**
 * Result of LebianSdk.getDownloadProportion: the download's progress in percent (100 when
 * finished), or -1 disabled, -2 the start threw, -3 the SDK is absent, -4 no storage permission
 * or network.
 */
public interface IDownloadProportionCallback {
    void onDownloadProportion(int proportion);
}
