/*
 * Declares only the callback shape for a live-stream status request: onResult receives the parsed
 * ShoutcastInfo, and onError receives the response text and a result code.
 */
package com.mivorio.dev614087.app999044;

/**
 * A request for a live stream's status. Only its listener is named, by the TrackInfoDownloadCallback
 * classes, track info callbacks that nothing starts; the screens read the status with
 * ShoutcastInfoTask.
 */
interface DefaultRequester {

    /**
     * Receives the status, or an error with the response text and a result code.
     */
    interface ResultListener {
        void onResult(ShoutcastInfo data);

        void onError(String resultText, int resultCode);
    }
}
