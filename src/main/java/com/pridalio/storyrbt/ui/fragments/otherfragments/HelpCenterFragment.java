/*
 * Shows a contact form where the user enters an email address and a message, and sends them to the
 * server through ContactUsViewModel. onCreateView runs init, which finds the views, builds a
 * progress dialog and subscribes to the view model's LiveData; onViewCreated then attaches the
 * click and touch listeners. Pressing submit validates both fields, builds a JSON body and shows
 * the progress dialog before starting the request. The observer closes that dialog on every
 * response, and only a 200 status clears the fields and shows a success dialog.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.viewmodels.ContactUsViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpCenterFragment extends Fragment {

    private AppPreferences preferences;
    /**
     * One progress dialog is shared by the whole screen: callContactUsAPI shows it and the
     * LiveData observer is the only code that hides it.
     */
    private SweetAlertDialog sweetAlertDialog;
    private CircleImageView civPicture;

    private AppCompatImageView ivBack;
    private TextView tvInstructions, tvAppName, tvHelpCenterTitle;
    private Button btnSubmit;
    private EditText etEmail, etMessage;
    private ImageView ivRobiLogo;
    private ContactUsViewModel contactUsViewModel;

    public HelpCenterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_help_center, container, false);
        // init must run here so that every view field is set before onViewCreated attaches
        // listeners to btnSubmit, ivBack and etMessage.
        init(view);
        return view;
    }

    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        civPicture = view.findViewById(R.id.civPicture);
        tvHelpCenterTitle = view.findViewById(R.id.tv_help_center_title);

        btnSubmit = view.findViewById(R.id.btn_submit);
        etEmail = view.findViewById(R.id.et_email);
        etMessage = view.findViewById(R.id.et_message);
        ivRobiLogo = view.findViewById(R.id.iv_robi_logo);
        tvAppName = view.findViewById(R.id.tv_app_name);
        tvInstructions = view.findViewById(R.id.tv_instructions);

        // The dialog is not cancellable, so the user cannot close it while a request is in
        // progress; only the observer's dismiss call removes it.
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(),
                R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        preferences = new AppPreferences(requireContext());

        // The avatar is loaded only when a stored image path exists and is non-empty; otherwise
        // civPicture keeps its layout default.
        if (preferences.getString("imagePath") != null &&
                !preferences.getString("imagePath").isEmpty())
            ImageUtils.downloadImage(requireContext(),
                    preferences.getString("imagePath"),
                    civPicture, false);

        /** Initializing contact us ViewModel */
        contactUsViewModel = new ViewModelProvider(this).get(ContactUsViewModel.class);
        contactUsViewModel.init();
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed.
        // Because dismiss comes first, a null response, a missing status code or a non-200 status
        // all just close the spinner and show no message.
        contactUsViewModel.contactUsLiveData().observe(getViewLifecycleOwner(), response -> {
            sweetAlertDialog.dismiss();
            if (response != null)
                if (response.getStatusCode() != null)
                    if (response.getStatusCode() == 200) {
                        // The fields are cleared only after a confirmed success, so after a
                        // failure the user can resend without typing again.
                        clearFields();
                        SweetAlertDialog sd = new SweetAlertDialog(requireContext(),
                                SweetAlertDialog.SUCCESS_TYPE);
                        sd.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(),
                                R.color.mainAppColor));
                        sd.setTitleText(getString(R.string.message_sent));
                        sd.setConfirmText(getString(R.string.ok));
                        // Taps outside the dialog and the back key do not close it, so the confirm
                        // button is the only way out.
                        sd.setCancelable(false);
                        sd.setConfirmClickListener(dialog->sd.dismiss());
                        sd.show();
                    }
        });
    }

    private void clearFields() {
        etEmail.setText("");
        etMessage.setText("");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
    }

    private void setLayoutListeners() {
        btnSubmit.setOnClickListener(v->{
            if (validCredentials())
                callContactUsAPI();
        });

        // Back finishes the whole host activity instead of popping a fragment back stack.
        ivBack.setOnClickListener(v-> requireActivity().finish());
        etMessage.setOnTouchListener((v, event)->{
            // This stops the parent and its ancestors from intercepting the gesture, so a drag
            // inside the message box stays with the box. Returning false lets the EditText still
            // handle the event normally.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
    }

    private boolean validCredentials(){
        // The email is checked untrimmed; the message is checked trimmed, as it is sent, so a
        // message made only of spaces counts as empty.
        if (etEmail.getText().toString().isEmpty()){
            // Each failed check shakes the offending field for 700 ms, plays it once more because
            // of repeat(1), and sets an inline error. The method returns at the first failure, so
            // only one field is flagged at a time.
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .repeat(1)
                    .playOn(etEmail);
            etEmail.setError(getString(R.string.required_field));
            return false;
        }else if (!Patterns.EMAIL_ADDRESS.
                matcher(etEmail.getText().toString()).matches()){
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .repeat(1)
                    .playOn(etEmail);
            etEmail.setError(getString(R.string.invalid_email));
            return false;
        }else if (etMessage.getText().toString().trim().isEmpty()){
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .repeat(1)
                    .playOn(etMessage);
            etMessage.setError(getString(R.string.required_field));
            return false;
        }
        return true;
    }

    /** Contact Us API call */
    private void callContactUsAPI() {
        // create json object
        JSONObject jsonObject = new JSONObject();
        try {
            // The body sent is {"subject": "", "body": <trimmed message>, "email_to": <trimmed
            // email>}, and the subject is always empty.
            jsonObject.put("subject", "");
            jsonObject.put("body", etMessage.getText().toString().trim());
            jsonObject.put("email_to", etEmail.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Connectivity is checked after the JSON is built. When offline, an error dialog is shown,
        // nothing is sent and the fields keep their text.
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            RequestBody requestBody = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            // The progress dialog is shown before the request starts so that it is already visible
            // when the observer dismisses it.
            sweetAlertDialog.show();
            contactUsViewModel.contactUs(requestBody);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }
}
