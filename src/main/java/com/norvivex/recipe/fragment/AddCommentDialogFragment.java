/*
 * Shows a dialog that collects an author's name, email and comment text, and hands a valid comment
 * to the host. The name and email fields start filled from AppPreferences. onAttach requires the
 * host context to implement OnCommentPostedListener. Once the dialog is shown, the Post button
 * runs submitComment, which checks the fields, writes name and email back to the preferences,
 * dismisses the dialog and calls the listener. onDetach clears the listener.
 */
package com.norvivex.recipe.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.norvivex.recipe.R;
import com.norvivex.recipe.permission.AppHelper;
import com.norvivex.recipe.storage.AppPreferences;

public class AddCommentDialogFragment extends DialogFragment {

    private OnCommentPostedListener commentListener;

    private EditText authorNameField;
    private EditText authorEmailField;
    private EditText contentField;
    private AppPreferences authorPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style 0 is DialogFragment's normal style, so only the theme changes here.
        setStyle(0, R.style.Dialog_NoTitle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_comment, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setTitle(getActivity().getString(R.string.dialog_comment_title))
                .setPositiveButton(getActivity().getString(R.string.action_post),null)
                .setNegativeButton(getActivity().getString(android.R.string.cancel), null);
        authorPreferences = new AppPreferences(getContext());
        authorNameField = v.findViewById(R.id.author_name);
        authorEmailField = v.findViewById(R.id.author_email);
        contentField = v.findViewById(R.id.content);
        authorEmailField.setText(authorPreferences.getAuthorEmail());
        authorNameField.setText(authorPreferences.getAuthorName());
        final AlertDialog dialog = builder.create();
        // AlertDialog.getButton returns its buttons only after the dialog is shown, so the Post
        // handler is replaced in an OnShowListener rather than here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replace the default positive handler so the dialog stays open on invalid input
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitComment();
                    }
                });
            }
        });
        return dialog;
    }

    private void submitComment() {
        String author_name = authorNameField.getText().toString();
        String author_email = authorEmailField.getText().toString();
        String content = contentField.getText().toString();
        // Checks run in order, and only the first failing field gets an error; with an empty name
        // and a malformed email, only the name field is marked.
        if (TextUtils.isEmpty(author_name)) {
            authorNameField.setError(getString(R.string.required));
        } else if (TextUtils.isEmpty(author_email) || !AppHelper.isValidEmail(author_email)) {
            authorEmailField.setError(getString(R.string.required));
        } else if (TextUtils.isEmpty(content)) {
            contentField.setError(getString(R.string.required));
        } else {
            contentField.setText("");
            // Name and email are stored only after all checks pass, so the next dialog opens
            // prefilled with the last posted values.
            authorPreferences.setAuthorEmail(author_email);
            authorPreferences.setAuthorName(author_name);
            dismiss();
            // This relies on commentListener, which is set in onAttach(Context) and cleared in onDetach().
            commentListener.onCommentPosted(author_email, author_name, content);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback fails here at attach time instead of when a
        // comment is posted.
        if (context instanceof OnCommentPostedListener) {
            commentListener = (OnCommentPostedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCommentPostedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        commentListener = null;
    }

    public interface OnCommentPostedListener {
        void onCommentPosted(String author_email, String author_name, String content);
    }
}
