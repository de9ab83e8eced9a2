/*
 * Stand-in for Alipay's H5PayCallback: told the result of a payment taken over from a web page.
 */
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

public interface H5PayCallback {
    void onPayResult(H5PayResultModel result);
}
