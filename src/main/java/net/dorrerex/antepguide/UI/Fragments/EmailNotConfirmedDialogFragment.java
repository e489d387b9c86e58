/*
 * Shows a full-screen dialog with continue and close buttons and reports the user's choice to the
 * host activity through EmailConfirmationDialogInterface. The host is stored as the listener in
 * onAttach and cleared in onDetach. Each button, and the back key, first dismisses the dialog and
 * then calls that listener.
 */
package net.dorrerex.antepguide.UI.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.dorrerex.antepguide.R;

public class EmailNotConfirmedDialogFragment extends DialogFragment {

    public interface EmailConfirmationDialogInterface {
        void onCancelClicked();
        void onContinueClicked();
    }

    private EmailConfirmationDialogInterface mListener;

    public EmailNotConfirmedDialogFragment(){}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.email_notconfirmed_fragment,container,false);
        // getDialog() returns the Dialog built in onCreateDialog, which DialogFragment creates
        // before it asks for this view, so the title can be set here.
        getDialog().setTitle(R.string.email_not_confirmed_text);

        Button continue_btn = view.findViewById(R.id.EmailDialog_ContinueButton);
        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before the callback, and the close button and the back key use
                // the same order.
                EmailNotConfirmedDialogFragment.this.dismiss();
                mListener.onContinueClicked();
            }
        });

        Button close_btn = view.findViewById(R.id.EmailDialog_CloseButton);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailNotConfirmedDialogFragment.this.dismiss();
                mListener.onCancelClicked();
            }
        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before onCreateDialog runs, because getTheme() there
        // returns the theme chosen by this call.
        setStyle(DialogFragment.STYLE_NORMAL,R.style.fullScreenDialogTheme);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Verify that the host activity implements the callback interface
        mListener = (EmailConfirmationDialogInterface) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        return new Dialog(getActivity(),getTheme()){
            @Override
            public void onBackPressed() {
                dismiss();
                // Back counts as a cancel, so the host hears about it just as it would from the
                // close button.
                mListener.onCancelClicked();
            }
        };
    }

}
