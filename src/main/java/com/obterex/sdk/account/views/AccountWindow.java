/*
 * Base class for the account dialogs. It loads a layout by name, sends back-press cancels and the
 * optional close view to closeByUser, and gives subclasses helpers to find views by string id,
 * read trimmed text, look up strings, show messages and add social buttons. Subclasses build their
 * controls in their constructors with these helpers and override onClosedByUser to say what a
 * close by the player means. Windows are opened and closed through the WindowManager, which holds
 * them in a stack.
 */
package com.obterex.sdk.account.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A dialog of the account windows, kept in the WindowManager's stack. Its layout and views are
 * found by name in the app package, as the SDK's resources are.
 */
abstract class AccountWindow extends Dialog {
    protected final Activity activity;

    AccountWindow(Activity activity, String layout) {
        super(activity);
        this.activity = activity;
        // The title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtils.getLayoutId(activity, layout));
        // Taps outside the dialog do nothing, but back still cancels and reaches closeByUser.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeByUser();
            }
        });
        // A layout may leave out the close view, and then only back closes the window.
        View close = view("fp__account_close");
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeByUser();
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(String id) {
        return (T) findViewById(ResourceUtils.getId(activity, id));
    }

    void onClick(String id, final Runnable action) {
        // Unlike the close view, these ids must exist in the layout; a missing view comes back
        // null here.
        view(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }

    String text(String id) {
        // The text is trimmed, so a field holding only spaces counts as empty in filled.
        return ((EditText) view(id)).getText().toString().trim();
    }

    String string(String name) {
        return activity.getString(ResourceUtils.getStringId(activity, name));
    }

    /**
     * Refuses the action, with a message, while any of the fields is empty.
     */
    boolean filled(String... ids) {
        // Fields are checked in the order given, and the check stops at the first empty one with a
        // single message.
        for (String id : ids) {
            if (text(id).isEmpty()) {
                showMessage(string("fp__account_empty_field"));
                return false;
            }
        }
        return true;
    }

    /**
     * The email and password fields, as the account's login and bind take them.
     */
    Map<String, String> emailAndPassword() {
        Map<String, String> args = new HashMap<>();
        args.put("email", text("fp__account_email_address"));
        args.put("password", text("fp__account_email_password"));
        return args;
    }

    void setVisible(String id, boolean visible) {
        view(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A button for each social type offered, signing in with it or binding it.
     */
    void addSocialButtons(String containerId, Set<ObterexAccountType> types, final boolean bind) {
        ViewGroup container = view(containerId);
        for (final ObterexAccountType type : types) {
            // Types outside the Social group get no button here.
            if (type.getGroup() != ObterexAccountType.Group.Social) {
                continue;
            }
            Button button = new Button(activity);
            // The button's label is the enum constant's name.
            button.setText(type.name());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bind flag is fixed per call, so every button in one container either
                    // binds or signs in.
                    if (bind) {
                        ObterexAccount.getInstance().bind(type);
                    } else {
                        ObterexAccount.getInstance().login(type);
                    }
                }
            });
            container.addView(button);
        }
    }

    void showMessage(String message) {
        ((TextView) view("fp__account_message")).setText(message);
    }

    void showError(ObterexError error) {
        showMessage(error.getLocalizedErrorMsg());
    }

    /**
     * The player closed the window.
     */
    void closeByUser() {
        // The window leaves the stack before the hook runs, so the hook sees the stack without it.
        WindowManager.getInstance().close(this);
        onClosedByUser();
    }

    /**
     * By default a close by the player needs no further action.
     */
    void onClosedByUser() {
    }
}
