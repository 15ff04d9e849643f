package com.alsator.webclient;

/**
 * Callbacks of a WebClient, delivered on the UI thread.
 */
public interface IWebClientListener {

    void onWebClientStarted(WebClient webClient);

    void onWebClientProgressChanged(WebClient webClient, Integer percentage);

    /**
     * The body is null on error and in Download mode.
     */
    void onWebClientCompleted(WebClient webClient, String rawData);

}
