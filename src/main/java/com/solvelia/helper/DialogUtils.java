/*
 * Shows modal dialogs for the app: plain alerts, group join and password prompts, a number prompt
 * for survey choices, a vote confirmation, and an icon menu. Every method that shows a dialog
 * locks on the class and dismisses the dialog held in the shared static field if it is showing. It
 * then builds the new dialog and stores it in that field. Dialogs whose buttons check input
 * register their click listeners only after show(). This keeps a rejected input from closing the
 * dialog. Failures while showing are logged through Timber, not thrown.
 */
package com.solvelia.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelia.R;
import com.solvelia.activity.BaseActivity;
import com.solvelia.model.GroupModel;
import com.solvelia.view.PasswordInputView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import timber.log.Timber;

public class DialogUtils {



    /**
     * One row of showMenuDialog; either the icon or the title may be null, and that part of the
     * row is then hidden.
     */
    public static class DialogMenuItem {

        private Drawable iconDrawable = null;
        private String title = null;

        public DialogMenuItem(Drawable iconDrawable, String title) {
            this.iconDrawable = iconDrawable;
            this.title = title;
        }

        /**
         * Null means the row shows no icon.
         */
        @Nullable
        Drawable getIconDrawable() {
            return iconDrawable;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Last dialog shown by any method here. Each show replaces it, and click handlers dismiss
     * through it, so they act on whatever dialog it holds at click time.
     */
    private static AlertDialog alertDialog;

    /**
     * Resolves all four string resources against the activity and delegates to the String
     * overload, so both a positive and a negative button are built.
     */
    public static void showAlertDialog(Activity activity, @StringRes int title, @StringRes int message, @StringRes int positiveButtonTextRes, @StringRes int negativeButtonTextRes, boolean cancelable, Runnable positiveFunction, Runnable negativeFunction) {
        String titleString = activity.getString(title);
        String messageString = activity.getString(message);
        String positiveButtonTextString = activity.getString(positiveButtonTextRes);
        String negativeButtonTextString = activity.getString(negativeButtonTextRes);
        DialogUtils.showAlertDialog(activity, titleString, messageString, positiveButtonTextString, negativeButtonTextString, cancelable, positiveFunction, negativeFunction);
    }

    /**
     * Passes null message and negative text, so the dialog has only a title and one positive
     * button.
     */
    public static void showAlertDialog(Activity activity, @StringRes int title, @StringRes int positiveButtonTextRes, boolean cancelable, Runnable positiveFunction) {
        String titleString = activity.getString(title);
        String positiveButtonTextString = activity.getString(positiveButtonTextRes);
        DialogUtils.showAlertDialog(activity, titleString, null, positiveButtonTextString, null, cancelable, positiveFunction, null);
    }

    public static void showAlertDialog(Activity activity, @StringRes int title, String message, @StringRes int positiveButtonTextRes, boolean cancelable, Runnable positiveFunction) {
        // The message is used as a format argument of the title resource, not as a body; the
        // dialog shows no separate message.
        String titleString = activity.getString(title, message);
        String positiveButtonTextString = activity.getString(positiveButtonTextRes);
        DialogUtils.showAlertDialog(activity, titleString, null, positiveButtonTextString, null, cancelable, positiveFunction, null);
    }

    /**
     * Builds, shows and stores the dialog that every other showAlertDialog overload and the group
     * join dialogs end in.
     */
    public static void showAlertDialog(final Activity activity, String title, String message, String positiveButtonText, String negativeButtonText,
                                       final boolean cancelable, final Runnable positiveFunction, final Runnable negativeFunction) {

        synchronized (DialogUtils.class) {

            if (alertDialog != null && alertDialog.isShowing()) {
                // dismiss can throw when the old dialog's window is gone; the exception is logged
                // so the new dialog is still built.
                try {
                    alertDialog.dismiss();
                } catch (Exception e) {
                    Timber.w(e, "showAlertDialog");
                }
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setCancelable(cancelable);

            if (title != null)
                alertDialogBuilder.setTitle(title);

            if (message != null) {
                alertDialogBuilder.setMessage(message);
            }


            // Null or empty text leaves the button out, so its Runnable can never run.
            if (positiveButtonText != null && !TextUtils.isEmpty(positiveButtonText)) {
                alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // With no Runnable the click only does the builder's default dismiss.
                        if (positiveFunction == null)
                            return;

                        try {
                            // Click callbacks already run on the UI thread, where runOnUiThread
                            // runs the Runnable at once; anything it throws is logged here.
                            activity.runOnUiThread(positiveFunction);
                        } catch (Exception e) {
                            Timber.w(e, "showAlertDialog");
                        }

                    }
                });
            }

            if (negativeButtonText != null && !TextUtils.isEmpty(negativeButtonText)) {
                alertDialogBuilder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (negativeFunction == null)
                            return;

                        try {
                            activity.runOnUiThread(negativeFunction);
                        } catch (Exception e) {
                            Timber.w(e, "showAlertDialog");
                        }
                    }
                });
            }

            // If create or show fails, the caller gets no signal and the field may hold a dialog
            // that never appeared.
            try {
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } catch (Exception e) {
                Timber.w(e, "showAlertDialog");
            }
        }

    }

    /**
     * A yes/no dialog with the group join title and res as its message; each wrapper skips a null
     * callback.
     */
    public static void requestJoinGroupDialog(final BaseActivity activity, @StringRes int res, boolean cancelable, final Runnable joinFunction, final Runnable cancelFunction) {

        showAlertDialog(activity,
                R.string.group_join_dialog_title,
                res,
                R.string.yes,
                R.string.no,
                cancelable,
                new Runnable() {
                    @Override
                    public void run() {
                        if (joinFunction != null) {
                            joinFunction.run();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (cancelFunction != null) {
                            cancelFunction.run();
                        }
                    }
                }
        );
    }

    /**
     * Same dialog as requestJoinGroupDialog: group join title, res as message, and null callbacks
     * skipped.
     */
    public static void addUserToGroupDialog(final BaseActivity activity, @StringRes int res, boolean cancelable, final Runnable joinFunction, final Runnable cancelFunction) {

        showAlertDialog(activity,
                R.string.group_join_dialog_title,
                res,
                R.string.yes,
                R.string.no,
                cancelable,
                new Runnable() {
                    @Override
                    public void run() {
                        if (joinFunction != null) {
                            joinFunction.run();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (cancelFunction != null) {
                            cancelFunction.run();
                        }
                    }
                }
        );
    }

    /**
     * Asks for a group password and runs joinFunction only on a match. If the group has generated
     * passwords, the typed text is looked up as a one-time code in the database. Otherwise it is
     * compared with group.getPassword().
     */
    public static void requestGroupPasswordDialog(final Activity activity, @NonNull final GroupModel group, final Runnable joinFunction, final Runnable cancelRunnable) {

        synchronized (DialogUtils.class) {

            if (alertDialog != null && alertDialog.isShowing()) {
                try {
                    alertDialog.dismiss();
                } catch (Exception e) {
                    Timber.w(e, "requestGroupPasswordDialog");
                }
            }
            // Read once when the dialog is built; the plain comparison later uses this value.
            final String groupPassword = group.getPassword();

            int dialogThemeId = R.style.AppCompatAlertDialogStyle;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, dialogThemeId);
            alertDialogBuilder.setTitle(activity.getString(R.string.group_password_dialog_title));
            // Null listeners here; the real ones are attached after show() so a wrong password
            // keeps the dialog open.
            alertDialogBuilder.setPositiveButton(activity.getString(R.string.join).toUpperCase(), null);
            alertDialogBuilder.setNegativeButton(R.string.cancel, null);

            // Not cancelable, so only the Cancel button closes it, and that path runs
            // cancelRunnable.
            alertDialogBuilder.setCancelable(false);

            // Configure the dialog
            final View view = activity.getLayoutInflater().inflate(R.layout.view_popup_password, null);
            alertDialogBuilder.setView(view);
            final PasswordInputView passwordInputView = (PasswordInputView) view.findViewById(R.id.passwordInputView);
            final TextInputLayout passwordInputLayout = (TextInputLayout) view.findViewById(R.id.passwordInputLayout);
            passwordInputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing clears any error left by handleWrongPassword.
                    passwordInputLayout.setErrorEnabled(false);
                    passwordInputLayout.setError("");
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // getButton returns null before show(), so the button listeners must be set after it.
            try {
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                // Let the alert handle clicks
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final String typedPassword = passwordInputView.getText().toString();

                        // Generated codes are database keys, checked and consumed one at a time.
                        if (group.hasGeneratedPasswords() && (TextUtils.isEmpty(typedPassword) || typedPassword.contains("/"))) {
                            // An empty code, or one whose "/" would read another path, is none of the group's codes
                            handleWrongPassword(typedPassword, null);
                        } else if (group.hasGeneratedPasswords()) {

                            // Check if current password is not already used
                            try {
                                // Reads API_GROUP_PASSWORDS/groupId/typedPassword once; the answer
                                // arrives later on the listener.
                                FirebaseDatabase.getInstance().getReference()
                                        .child(activity.getString(R.string.API_GROUP_PASSWORDS))
                                        .child(group.getId())
                                        .child(typedPassword)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot snapshot) {

                                                Boolean value = (Boolean) snapshot.getValue();
                                                // A missing code (null) and a used one (true) are
                                                // both refused; only false passes. For example, a
                                                // stored false is accepted and set to true, so
                                                // typing the same code again reads true and shows
                                                // the used message.
                                                if (value == null || value) {
                                                    Timber.e("Already Used Password");
                                                    handleWrongPassword(typedPassword, activity.getString(R.string.group_used_password));
                                                } else {

                                                    // Disable current password
                                                    FirebaseDatabase.getInstance().getReference()
                                                            .child(activity.getString(R.string.API_GROUP_PASSWORDS))
                                                            .child(group.getId())
                                                            .child(typedPassword)
                                                            .setValue(true);

                                                    // The write of true is not awaited; the dialog
                                                    // closes and joinFunction runs at once.
                                                    handleValidPassword();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                // A failed read is shown as a wrong password, and
                                                // the dialog stays open.
                                                handleWrongPassword(typedPassword, activity.getString(R.string.group_password_wrong));
                                            }
                                        });
                            } catch (DatabaseException e) {
                                // A code with characters a database key can't hold is none of the group's codes
                                handleWrongPassword(typedPassword, null);
                            }
                        } else {
                            // TextUtils.equals is null-safe; typed text is never null, so a group
                            // whose password is null accepts no input.
                            if (TextUtils.equals(groupPassword, typedPassword)) {
                                handleValidPassword();
                            } else {
                                handleWrongPassword(typedPassword, null);
                            }
                        }
                    }

                    // Dismisses through the shared field, then runs joinFunction if given.
                    private void handleValidPassword() {
                        Timber.i("Correct password");
                        alertDialog.dismiss();
                        if (joinFunction != null) {
                            joinFunction.run();
                        }
                    }

                    // A given errorText wins. Otherwise the length picks the message, so "abc" (3
                    // characters) gets group_password_error and "abcdefg" gets
                    // group_password_wrong.
                    private void handleWrongPassword(String typedPassword, String errorText) {
                        Timber.e("Wrong password");

                        passwordInputLayout.setErrorEnabled(true);

                        if (!TextUtils.isEmpty(errorText)) {
                            passwordInputLayout.setError(errorText);
                        } else if (typedPassword.length() < 6) {
                            passwordInputLayout.setError(activity.getString(R.string.group_password_error));
                        } else {
                            passwordInputLayout.setError(activity.getString(R.string.group_password_wrong));
                        }
                    }
                });

                // Also let the alert handle clicks
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Timber.i("Cancel button clicked");
                        // Closes the dialog before running cancelRunnable.
                        alertDialog.dismiss();
                        if (cancelRunnable != null) {
                            cancelRunnable.run();
                        }
                    }
                });
            } catch (Exception e) {
                // Covers failures in show() and in attaching the button listeners.
                Timber.e(e, "requestGroupPasswordDialog - Failure showing password dialog");
            }

        }
    }

    /**
     * Asks for a number of choices and passes it to listener.onSuccess as one Integer. The dialog
     * stays open until the value is in range; onFailure is never called here.
     */
    public static void requestSurveyMultipleChoicesDialog(final Activity activity,
                                                          final int maxCount, final Listeners.SuccessListener listener) {
        synchronized (DialogUtils.class) {

            if (alertDialog != null && alertDialog.isShowing()) {
                try {
                    alertDialog.dismiss();
                } catch (Exception e) {
                    Timber.w(e, "requestSurveyMultipleChoicesDialog");
                }
            }

            int dialogThemeId = R.style.AppCompatAlertDialogStyle;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, dialogThemeId);
            alertDialogBuilder.setTitle(activity.getString(R.string.multiple_choices_dialog_title));
            // Null listener here, replaced after show() so a value out of range does not close the
            // dialog.
            alertDialogBuilder.setPositiveButton(activity.getString(R.string.validate).toUpperCase(), null);


            // Cancelable, so closing with back ends it without calling the listener.
            alertDialogBuilder.setCancelable(true);

            // Configure the dialog
            final View view = activity.getLayoutInflater().inflate(R.layout.view_popup_multiple_choices, null);
            alertDialogBuilder.setView(view);
            final EditText multipleChoicesInputView = (EditText) view.findViewById(R.id.inputView);
            final TextInputLayout multipleChoicesInputLayout = (TextInputLayout) view.findViewById(R.id.inputLayout);
            multipleChoicesInputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    multipleChoicesInputLayout.setErrorEnabled(false);
                    multipleChoicesInputLayout.setError("");
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            try {
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                // Let the alert handle clicks
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // Empty or non-numeric text throws NumberFormatException, which the
                            // catch below turns into a generic error.
                            int choicesCount = Integer.parseInt(multipleChoicesInputView.getText().toString());
                            // Accepts 1 to maxCount - 1. With maxCount 4, the values 1, 2 and 3
                            // pass, while 0 and 4 show the range error.
                            if (choicesCount < maxCount && choicesCount > 0) {
                                // onSuccess runs before dismiss; if it throws, the catch shows the
                                // generic error and the dialog stays open.
                                listener.onSuccess(choicesCount);
                                alertDialog.dismiss();
                            } else {
                                multipleChoicesInputLayout.setErrorEnabled(true);
                                multipleChoicesInputLayout.setError("Le nombre de choix sélectionner doit être inférieur à " + maxCount + " et supérieur à 0");
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                            multipleChoicesInputLayout.setErrorEnabled(true);
                            multipleChoicesInputLayout.setError("Erreur ...");
                        }
                    }
                });
            } catch (Exception e) {
                Timber.e(e, "requestSurveyMultipleChoicesDialog");
            }

        }
    }

    /**
     * Shows the vote confirmation layout with one button; it is not cancelable, so that button is
     * the only way out.
     */
    public static void validVoteDialog(final Activity activity, final Runnable runnable) {

        synchronized (DialogUtils.class) {

            if (alertDialog != null && alertDialog.isShowing()) {
                try {
                    alertDialog.dismiss();
                } catch (Exception e) {
                    Timber.w(e, "validVoteDialog");
                }
            }

            int dialogThemeId = R.style.AppCompatAlertDialogStyle;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, dialogThemeId);
            alertDialogBuilder.setPositiveButton(activity.getString(R.string.valid_vote_positive_button).toUpperCase(), null);
            // Configure the dialog
            alertDialogBuilder.setCancelable(false);
            final View view = activity.getLayoutInflater().inflate(R.layout.view_popup_valid_vote, null);
            alertDialogBuilder.setView(view);

            try {
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                // Let the alert handle clicks
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before running the Runnable, which may be null.
                        alertDialog.dismiss();
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                });
            } catch (Exception e) {
                Timber.e(e, "validVoteDialog");
            }

        }
    }

    /**
     * Lists menuItems with optional icons and closes after any row is tapped, forwarding the tap
     * to itemClickListener first.
     */
    public static void showMenuDialog(final Activity activity, String title, final DialogMenuItem[] menuItems, final AdapterView.OnItemClickListener itemClickListener) {

        synchronized (DialogUtils.class) {

            if (alertDialog != null && alertDialog.isShowing()) {
                try {
                    alertDialog.dismiss();
                } catch (Exception e) {
                    Timber.w(e, "showMenuDialog");
                }
            }

            // A null array becomes an empty one, so the adapter never dereferences null and the
            // list is simply empty.
            final DialogMenuItem[] items;
            if (menuItems != null) {
                items = menuItems;
            } else {
                items = new DialogMenuItem[0];
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

            if (title != null)
                alertDialogBuilder.setTitle(title);

            final View view = activity.getLayoutInflater().inflate(R.layout.dialog_menu_chooser, null);
            alertDialogBuilder.setView(view);

            final ListView menuListview = (ListView) view.findViewById(R.id.listView);
            // Position, array index and item id are the same number.
            BaseAdapter adapter = new BaseAdapter() {

                @Override
                public int getCount() {
                    return items.length;
                }

                @Override
                public Object getItem(int i) {
                    return items[i];
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int i, View convertView, ViewGroup viewGroup) {

                    // Reuses a recycled row view when the list offers one; it inflates a new one
                    // only otherwise.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) activity
                                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.dialog_menu_item, null);
                    }

                    ImageView logoImageView = (ImageView) convertView.findViewById(R.id.logoImageView);
                    TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);

                    final DialogMenuItem item = (DialogMenuItem) this.getItem(i);

                    // Visibility is set in both branches so a recycled row does not keep the
                    // previous item's state.
                    if (item.getIconDrawable() != null) {
                        logoImageView.setImageDrawable(item.getIconDrawable());
                        logoImageView.setVisibility(View.VISIBLE);
                    } else {
                        logoImageView.setVisibility(View.GONE);
                    }

                    if (item.getTitle() != null && item.getTitle().length() > 0) {
                        titleTextView.setText(item.getTitle());
                        titleTextView.setVisibility(View.VISIBLE);
                    } else {
                        titleTextView.setVisibility(View.GONE);
                    }

                    return convertView;
                }
            };

            menuListview.setAdapter(adapter);

            // Forwards the tap, then dismisses the dialog held in the shared field.
            menuListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                    try {
                        alertDialog.dismiss();
                    } catch (Exception e) {
                        Timber.w(e, "");
                    }
                }
            });

            try {
                alertDialog = alertDialogBuilder.create();

                // requestWindowFeature must come before show(), which adds the window content;
                // with no title the window drops its title area.
                if (title == null) {
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                }
                alertDialog.show();
            } catch (Exception e) {
                Timber.w(e, "showMenuDialog");
            }

        }
    }

}
