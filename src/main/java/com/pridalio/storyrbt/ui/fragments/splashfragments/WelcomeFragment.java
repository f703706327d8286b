/*
 * Shows the welcome screen, whose two buttons both open AuthenticationFragment in the splash
 * frame. Sign-up passes "isSignUp" as true and sign-in passes it as false.
 */
package com.pridalio.storyrbt.ui.fragments.splashfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.LoadFragment;

public class WelcomeFragment extends Fragment {

    private AppCompatTextView tvUcellStoryRbt, tvUcellStoryBody, tvTermsConditions;
    private Button btnSignIn, btnSignUp;

    public WelcomeFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
    }

    private void setLayoutListeners() {
        btnSignUp.setOnClickListener(v -> goToAuthenticationFragment(true));
        btnSignIn.setOnClickListener(v -> goToAuthenticationFragment(false));
    }

    /**
     * Both buttons share this path, and only the boolean in the arguments differs.
     */
    private void goToAuthenticationFragment(boolean isSignUp) {
        Bundle args = new Bundle();
        args.putBoolean("isSignUp", isSignUp);
        // The host activity is cast to AppCompatActivity, so this fragment needs such a host or
        // the tap throws a ClassCastException.
        LoadFragment.loadActivityFragmentWithData(new AuthenticationFragment(), AuthenticationFragment.class.getName(),
                (AppCompatActivity) (requireActivity()), args, R.id.lyt_splash_frame);
    }

    /**
     * Runs from onCreateView, so the buttons exist before onViewCreated attaches their listeners.
     */
    private void init(View view) {
        tvUcellStoryRbt = view.findViewById(R.id.tv_ucell_story_rbt);
        tvUcellStoryBody = view.findViewById(R.id.tv_ucell_story_body);
        tvTermsConditions = view.findViewById(R.id.tv_terms_conditions);
        btnSignIn = view.findViewById(R.id.btn_sign_in);
        btnSignUp = view.findViewById(R.id.btn_sign_up);
    }
}
