package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Base of the app's dialogs: the view comes from createView() each time the dialog is shown, and
 * the dialog closes only through its own buttons. Subclasses call confirmListener or
 * cancelListener from their buttons.
 */
public abstract class BaseDialog {
    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    protected Activity activity;
    protected OnConfirmListener confirmListener;
    protected OnCancelListener cancelListener;
    private Dialog dialog;

    public BaseDialog(Activity activity) {
        this.activity = activity;
    }

    protected abstract View createView();

    public void show() {
        if (isShowing()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createView());
        dialog.setCancelable(false);
        DialogManager.getInstance().add(this);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            reset();
        }
    }

    /**
     * Runs when the dialog is dismissed; subclasses release what their view held.
     */
    protected void reset() {
        dialog = null;
        DialogManager.getInstance().remove(this);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }
}
