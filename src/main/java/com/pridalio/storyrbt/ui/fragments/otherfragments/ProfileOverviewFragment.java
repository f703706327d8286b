/*
 * Shows the stored first and last name and the profile picture, both read from AppPreferences, and
 * offers a button that opens the profile editor. The values are read once in init, so changes
 * saved elsewhere appear only when the view is created again. Back finishes the hosting activity.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.LoadFragment;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileOverviewFragment extends Fragment {

    private AppCompatImageView ivBack;
    private CircleImageView civProfilePicture;
    private AppCompatTextView tvName;
    private AppCompatTextView tvEmail;
    private Button btnEditProfile;

    private AppPreferences preferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_overview, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
    }

    private void setLayoutListeners() {
        btnEditProfile.setOnClickListener(v -> {
            // Loads EditProfileFragment into the lyt_other_frame container, tagged with its class
            // name.
            LoadFragment.loadFragment(new EditProfileFragment(), EditProfileFragment.class.getName(), requireActivity(), R.id.lyt_other_frame);
        });

        ivBack.setOnClickListener(v -> {
            // Finishes the whole hosting activity rather than popping a single fragment.
            requireActivity().finish();
        });
    }

    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        civProfilePicture = view.findViewById(R.id.civ_profile_picture);
        tvName = view.findViewById(R.id.tv_name);
        tvEmail = view.findViewById(R.id.tv_email);
        btnEditProfile = view.findViewById(R.id.btn_edit_profile);

        preferences = new AppPreferences(requireContext());

        // Joins the two names with one space. For example, "Ana" and "Lee" give "Ana Lee". If a
        // stored value comes back null, %s prints it as "null".
        tvName.setText(String.format("%s %s", preferences.getString("firstName"), preferences.getString("lastName")));

        // Downloads the picture only when a non-empty path is stored; otherwise the view keeps
        // what the layout shows.
        if (preferences.getString("imagePath") != null && !preferences.getString("imagePath").isEmpty()) {
            ImageUtils.downloadImage(requireContext(), preferences.getString("imagePath"), civProfilePicture, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status bar is translucent only while this screen is resumed; onPause clears the
        // flag.
        requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
