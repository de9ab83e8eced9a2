/*
 * Stand-in for Alipay's H5PayResultModel: the result of a web page payment, with the page to show
 * afterwards.
 */
package com.alipay.sdk.util;

public class H5PayResultModel {
    private final String returnUrl;

    public H5PayResultModel(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
