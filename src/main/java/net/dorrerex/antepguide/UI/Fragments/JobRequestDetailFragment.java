/*
 * Shows one job request's details in a dialog: title, company, phone, email, description and date,
 * all read from the fragment arguments as strings. The close icon dismisses it, and so does a
 * touch outside the dialog. Tapping the phone number places a call at once when the call
 * permission is granted. Otherwise it asks for that permission through the fragment.
 */
package net.dorrerex.antepguide.UI.Fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

import net.dorrerex.antepguide.Common.Util;
import net.dorrerex.antepguide.R;

public class JobRequestDetailFragment extends DialogFragment {
    /**
     * Kept as a field so the phone click listener can dial the number read in onCreateView.
     */
    private String phone = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate and
        // not in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.marketProductImageFragmentStyle);
    }

    @Override
    public void onResume() {

        super.onResume();
        // The dialog window exists by onResume, so its width is fixed here at 250dp converted to
        // pixels, and the height follows the content.
        Objects.requireNonNull(getDialog().getWindow()).setLayout(Util.convertDip2Pixels(Objects.requireNonNull(getContext()), 250), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.job_request_detail_fragment, container, false);
        getDialog().setCanceledOnTouchOutside(true);
        TextView titleTextView, phoneTextView, corporateNameTextView, dataTextView, emailTextView, jobTextView;
        ImageView exciteIcon;
        titleTextView = view.findViewById(R.id.job_request_detail_title);
        corporateNameTextView = view.findViewById(R.id.job_request_detail_corporate);
        phoneTextView = view.findViewById(R.id.job_request_detail_phone);
        emailTextView = view.findViewById(R.id.job_request_detail_email);
        jobTextView = view.findViewById(R.id.job_request_detail_desc);
        dataTextView = view.findViewById(R.id.job_request_detail_date);
        exciteIcon = view.findViewById(R.id.job_request_detail_excite_icon);
        exciteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        String title = "", corporateName = "", email = "", date = "", jobDesc = "";
        // Without arguments every field shows an empty string; with arguments, a missing key gives
        // null in place of that default.
        if (getArguments() != null) {

            title = getArguments().getString("jobTitle");
            corporateName = getArguments().getString("jobCorporate");
            phone = getArguments().getString("jobPhone");
            email = getArguments().getString("jobEmail");
            jobDesc = getArguments().getString("jobDesc");
            date = getArguments().getString("job_time_span");
        }
        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL dials without asking the user, so it needs CALL_PHONE at run time.
                // When the permission is missing, a snackbar appears if the system reports that a
                // rationale should be shown, and the permission is requested with request code
                // 102.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent call = new Intent(Intent.ACTION_CALL);
                    call.setData(Uri.parse("tel:" + phone));
                    startActivity(call);
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                        Snackbar.make(view, R.string.read_storage_permission_needed, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 102);
                }
            }
        });
        dataTextView.setText(date);
        titleTextView.setText(title);
        corporateNameTextView.setText(corporateName);
        phoneTextView.setText(phone);
        emailTextView.setText(email);
        jobTextView.setText(jobDesc);
        return view;
    }

}
