/*
 * Accepts a URL to request later; HttpReportThread queues it.
 */
package cn.selsafen.biaoqing.network;

public interface IReportAction {
    void addUrl(String url);
}
