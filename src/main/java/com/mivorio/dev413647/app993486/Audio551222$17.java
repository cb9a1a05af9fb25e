package com.mivorio.dev413647.app993486;

/**
 * Fills the track details from the lookup, then shows dialog 2 in place of dialog 3.
 */
final class Audio551222$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio551222 audio;
    Audio551222$17(final Audio551222 this$0, final AudioItem audioItem) {
        audio = this$0;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio551222.access$5300(audio);
        audio.trackTitle = item.title;
        // A null result clears artist, album and year so values from the previous track are not
        // shown.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio551222.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio551222.access$5500(audio);
        audio.showDialog(2);
    }
}
