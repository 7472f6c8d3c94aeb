package pellatro.endjl.tools;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

public interface IMusicPlay {
    void playMusic(File file) throws IOException;

    MediaPlayer getMediaPlayer();

    void stopPlay();
}
