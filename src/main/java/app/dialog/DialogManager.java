package app.dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app dialogs that are showing, so callers can tell whether one is open and close them
 * all.
 */
public class DialogManager {
    private static final DialogManager INSTANCE = new DialogManager();

    private final List<BaseDialog> dialogs = new ArrayList<>();

    public static DialogManager getInstance() {
        return INSTANCE;
    }

    void add(BaseDialog dialog) {
        dialogs.add(dialog);
    }

    void remove(BaseDialog dialog) {
        dialogs.remove(dialog);
    }

    public boolean hasActiveDialog() {
        for (BaseDialog dialog : dialogs) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    public void dismissAll() {
        for (BaseDialog dialog : new ArrayList<>(dialogs)) {
            dialog.dismiss();
        }
    }
}
