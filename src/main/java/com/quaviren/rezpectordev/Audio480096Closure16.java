package com.quaviren.rezpectordev;

/**
 * Callback of the track page loader for an audio item.
 */
final class Audio480096Closure16 implements TrackPageLoader.LoadCallback {
    final Audio480096 audio;
    final AudioItem item;

    Audio480096Closure16(Audio480096 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackPageInfo trackPageInfo) {
        Audio480096.access$3300(this.audio, this.item, trackPageInfo);
    }

    @Override
    public final void onWarning(String warning, int warningCode) {
        switch (warningCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = warning;
                break;
            default:
                break;
        }
    }
}
