/*
 * Receives response text on success, or an error code on failure.
 */
package cn.selsafen.biaoqing.network;

public interface IHttpRequestCallback {
    void onHttpSuccess(String response);
    void onHttpFailure(int errorCode);
}
