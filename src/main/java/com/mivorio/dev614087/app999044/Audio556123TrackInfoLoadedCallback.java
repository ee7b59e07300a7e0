package com.mivorio.dev614087.app999044;

/**
 * Fills the track info fields from loaded TrackTags and opens dialog 2 in place of dialog 3.
 */
final class Audio556123TrackInfoLoadedCallback implements TrackInfoTask.TagListener
{
    final Audio556334 activity;
    final AudioItem item;

    Audio556123TrackInfoLoadedCallback(Audio556334 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags trackInfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the panel, with artist, album and year blank rather than
        // null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoView();
        activity.trackInfoShowing = true;
        // The refresh starts only after the views are filled and trackInfoShowing is set.
        activity.prepareTrackInfoView();
        activity.showDialog(2);
    }
}
