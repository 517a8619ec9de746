/*
 * Plays a move sound through a four-stream SoundPool that is loaded at construction, and skips
 * playback while disabled or after release.
 */
package app.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import net.zalneza.android.chess_problems.R;

public final class SoundPlayer {
    public final int moveSoundId;

    public SoundPool pool;
    public boolean enabled;

    public SoundPlayer(Context context) {
        enabled = true;

        pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        moveSoundId = this.pool.load(context, R.raw.sound_move, 1);
    }

    public final void playMove() {
        play(moveSoundId);
    }

    public final void play(int id) {
        if (!enabled || pool == null)
            return;

        // Plays at 0.99 volume on both channels, with priority 0, no loop and normal rate.
        pool.play(id, 0.99f, 0.99f, 0, 0, 1);
    }

    public final void release() {
        if (pool != null)
            pool.release();

        // Nulling the pool makes later play calls no-ops and makes a second release harmless.
        pool = null;
    }

    public final void setEnabled(boolean e) {
        enabled = e;
    }
}
