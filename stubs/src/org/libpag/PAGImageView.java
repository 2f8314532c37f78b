/* Stand-in for libpag (not served on Maven Central; a native renderer): only the members the app calls. */
package org.libpag;

import android.content.Context;
import android.view.View;

/** Plays a PAG composition; the stand-in renderer keeps the playback state and draws nothing. */
public class PAGImageView extends View {
    private PAGFile composition;
    private int repeatCount = 1;
    private volatile boolean playing;

    public PAGImageView(Context context) {
        super(context);
    }

    public void setComposition(PAGFile composition) {
        this.composition = composition;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Only sets a flag; unlike libpag, playback never ends by itself after the repeat count.
     */
    public void play() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
