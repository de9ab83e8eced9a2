/*
 * Receives the outcome of a module request. The modules call it from the worker thread that ran
 * the request, so receivers post any view work to the UI thread themselves.
 */
package com.bridavia.arcamera.module;

public interface CallBackListener {
    void onFail(String error_message);

    void onSuccess(String... messages);

    void onProcess(String message);
}
