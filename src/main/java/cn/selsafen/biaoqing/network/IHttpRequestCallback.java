package cn.selsafen.biaoqing.network;

public interface IHttpRequestCallback {
    void onHttpSuccess(String s);
    void onHttpFailure(int i);
}
