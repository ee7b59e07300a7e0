/*
 * Result listener for a track info download. A result goes to onShoutcastInfoLoaded together with
 * the stored item. An error only records its URL in lastBadHtml, and only for two reason codes.
 */
package com.mivorio.dev614087.app999044;

/**
 * Passes a finished download to onShoutcastInfoLoaded for the item this callback was built with.
 */
final class Audio556123TrackInfoDownloadCallback implements DefaultRequester.ResultListener
{
    final Audio556334 activity;
    final AudioItem item;

    Audio556123TrackInfoDownloadCallback(Audio556334 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        this.activity.onShoutcastInfoLoaded(this.item, result);
    }

    @Override
    public final void onError(String urlString, int reason)
    {
        // Only reasons -3 and -1 are recorded; for any other reason lastBadHtml keeps its previous
        // value.
        boolean badHtml = reason == -3
            || reason == -1;
        if (badHtml)
        {
            activity.lastBadHtml = urlString;
        }
    }
}
