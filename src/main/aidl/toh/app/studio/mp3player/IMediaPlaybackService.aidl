package toh.app.studio.mp3player;

/** The playback service's binder: plays one local file at a time. */
interface IMediaPlaybackService
{
    void openFile(String path);
    boolean isPlaying();
    void play();
    void pause();
    void stop();
    long getAudioId();
    String getPath();
    long position();
}
