package util;

// The launch stage of this process: -1 until SplashActivity sets it, so BaseActivity can tell a
// restart after the process was killed from a normal start.
public class AppStateHolder {

    private static final AppStateHolder INSTANCE = new AppStateHolder();

    private int stage = -1;

    public static AppStateHolder getInstance() {
        return INSTANCE;
    }

    public int getState() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }
}
