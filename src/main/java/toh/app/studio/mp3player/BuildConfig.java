package toh.app.studio.mp3player;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
