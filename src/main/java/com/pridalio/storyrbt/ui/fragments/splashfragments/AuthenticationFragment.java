/*
 * Collects a phone number, checks it, and sends it as JSON to AuthenticationViewModel's register
 * call. onCreate reads the sign-up flag from the arguments. onCreateView binds the views through
 * init, which also builds the progress dialog and subscribes to the registration result;
 * onViewCreated then wires the click listeners, once the views exist. The number that was sent is
 * kept in a field, and when the observed result carries status 200 it goes on to
 * VerificationFragment in the splash frame as the "userId" argument.
 */
package com.pridalio.storyrbt.ui.fragments.splashfragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.viewmodels.AuthenticationViewModel;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone number screen, for both sign-up and sign-in ("isSignUp" only changes the title).
 * Registering the number makes the server send a verification code; the code screen follows.
 */
public class AuthenticationFragment extends Fragment {

    /**
     * Stays false unless the arguments carry true, and only picks the title text.
     */
    private boolean isSignUp;
    /**
     * Written by callRegisterAPI and read by goToVerificationFragment, so the next screen gets the
     * number that was sent, not whatever the field holds when the reply arrives.
     */
    private String phoneNumber;
    private AppCompatImageView ivBack;
    private AppCompatTextView tvTitle;
    private AppCompatEditText etPhoneNumber;
    private Button btnContinue;
    /**
     * Non-cancelable progress dialog, created in init before any click can show it.
     */
    private SweetAlertDialog sweetAlertDialog;
    private AuthenticationViewModel authenticationViewModel;

    /**
     * Fragments are re-created through this public no-argument constructor, so input must come
     * through the arguments Bundle.
     */
    public AuthenticationFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the flag keeps its default of false and the screen shows the sign-in
        // title.
        if (getArguments() != null) {
            isSignUp = getArguments().getBoolean("isSignUp");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has called init, so the view fields the listeners use are
        // already bound.
        setLayoutListeners();
    }

    private void setLayoutListeners() {
        ivBack.setOnClickListener(v -> requireActivity().onBackPressed());
        btnContinue.setOnClickListener(v -> {
            // Nothing is sent unless validation passes; a failed check only marks the field.
            if (validPhoneNumber())
                callRegisterAPI();
        });
    }

    /**
     * Trims the text and treats a null Editable as empty. For example, "   " trims to "" and gets
     * the required-field error, while "abc" fails Patterns.PHONE and gets the invalid-number
     * error. Either way the field shakes for 700 ms, with one repeat.
     */
    private boolean validPhoneNumber() {
        String number = etPhoneNumber.getText() == null ? "" : etPhoneNumber.getText().toString().trim();
        if (number.isEmpty()) {
            YoYo.with(Techniques.Shake).duration(700).repeat(1).playOn(etPhoneNumber);
            etPhoneNumber.setError(getString(R.string.required_field));
            return false;
        } else if (!Patterns.PHONE.matcher(number).matches()) {
            YoYo.with(Techniques.Shake).duration(700).repeat(1).playOn(etPhoneNumber);
            etPhoneNumber.setError(getString(R.string.invalid_phone_number));
            return false;
        }
        return true;
    }

    private void callRegisterAPI() {
        // Validation has just passed, so the text is non-null here; it is trimmed the same way it
        // was checked.
        phoneNumber = etPhoneNumber.getText().toString().trim();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no connection, only the network error dialog appears: no request is made and the
        // progress dialog stays hidden.
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            // Shown before the call so the observer, which dismisses it on every result, always
            // has it showing.
            sweetAlertDialog.show();
            authenticationViewModel.register(body);
        }
    }

    private void goToVerificationFragment() {
        Bundle args = new Bundle();
        // The phone number is passed under the key "userId".
        args.putString("userId", phoneNumber);
        LoadFragment.loadFragmentWithData(new VerificationFragment(), VerificationFragment.class.getName(),
                requireActivity(), args, R.id.lyt_splash_frame);
    }

    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        tvTitle = view.findViewById(R.id.tv_title);
        etPhoneNumber = view.findViewById(R.id.et_phone_number);
        btnContinue = view.findViewById(R.id.btn_continue);

        tvTitle.setText(isSignUp ? R.string.sign_up : R.string.sign_in);

        // Built once per view, so each new view gets its own dialog.
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        // The dialog can't be closed with back or an outside tap while the request runs.
        sweetAlertDialog.setCancelable(false);

        // init gives a fresh result holder for each view, so coming back from the code screen does
        // not replay the last registration.
        authenticationViewModel = new ViewModelProvider(this).get(AuthenticationViewModel.class);
        authenticationViewModel.init();
        // Observing with the view's lifecycle owner removes the observer when the view is
        // destroyed, so a re-created view does not stack a second observer.
        authenticationViewModel.getRegisterLiveData().observe(getViewLifecycleOwner(), result -> {
            // Dismissed for any result, including null, so the screen never stays behind the
            // spinner.
            sweetAlertDialog.dismiss();
            // Any other status leaves the screen as is; the error dialog comes from the
            // interceptor or the repository.
            if (result != null && result.getStatusCode() != null && result.getStatusCode() == 200)
                goToVerificationFragment();
        });
    }
}
