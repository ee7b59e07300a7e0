/*
 * Runnable that shows track info built from the item alone, without tags or download data. It
 * removes dialog 3, fills title and description from the item, clears artist, album, year and
 * shoutcast, sets trackInfoShowing and opens dialog 2.
 */
package com.mivorio.dev614087.app999044;

final class Audio556123ShowTrackInfoTask implements Runnable
{
    final Audio556334 activity;
    final AudioItem item;

    Audio556123ShowTrackInfoTask(Audio556334 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Second call, made with the fields filled; the first call ran right after resetTrackInfo.
        activity.prepareTrackInfoView();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
