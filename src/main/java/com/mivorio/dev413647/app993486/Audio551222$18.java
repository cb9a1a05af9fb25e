package com.mivorio.dev413647.app993486;

/**
 * Shows track details from the item alone, with artist, album, year and shoutcast fields blank.
 */
final class Audio551222$18 implements Runnable {
    final AudioItem item;
    final Audio551222 audio;
    Audio551222$18(final Audio551222 this$0, final AudioItem audioItem) {
        audio = this$0;
        item = audioItem;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio551222.access$5300(audio);
        Audio551222.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio551222.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
