package io.dcloud.common.DHInterface;

/**
 * Stand-in for DCloud's page: JSUtil hands it each callback meant for the page's JavaScript.
 */
public interface IWebview {
    void onCallback(String callbackId, int status, String message, boolean keepCallback);
}
