/*
 * Shows a bottom sheet with gallery and camera options and, in profile-photo mode, an optional
 * delete option. Each tap closes the sheet and forwards the choice to the OnSelectImageSelection
 * callback. onCreate reads the editProfilePic and canDelete arguments before the view exists. init
 * uses them after inflation to set the title and the delete row's visibility. onViewCreated then
 * attaches the click listeners.
 */
package com.pridalio.storyrbt.ui.fragments.bottomsheetfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.interfaces.OnSelectImageSelection;

public class ChooseLibraryCameraBottomSheetFragment extends BottomSheetDialogFragment {


    private AppCompatTextView tvText;
    private LinearLayout lytOption1;
    private LinearLayout lytOption2;
    private TextView tvOption1, tvOption2;
    private ImageView ivOption1, ivOption2;
    /**
     * Stays false when no arguments are supplied; it sets both the title text and the flag passed
     * to openGallery.
     */
    private boolean editProfilePic = false;
    private LinearLayout lyt_delete;
    private TextView tvOption3;
    private ImageView ivOption3;


    private OnSelectImageSelection onSelectImageSelection;
    /**
     * Only consulted when editProfilePic is true; otherwise the delete row keeps its layout
     * default visibility.
     */
    private boolean canDelete = false;

    /**
     * A fragment built through this constructor has a null callback, so each option only closes
     * the sheet.
     */
    public ChooseLibraryCameraBottomSheetFragment() {
    }

    public ChooseLibraryCameraBottomSheetFragment(OnSelectImageSelection onSelectImageSelection) {
        this.onSelectImageSelection = onSelectImageSelection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.WhiteBottomSheetDialogTheme);
        if (getArguments() != null) {
            // Bundle.getBoolean yields false for an absent key, so a missing argument behaves like
            // an explicit false.
            editProfilePic = getArguments().getBoolean("editProfilePic");
            canDelete = getArguments().getBoolean("canDelete");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_story_bottom_sheet, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
    }

    private void setLayoutListeners() {
        // The sheet is dismissed before the callback runs. The gallery flag is the inverse of
        // editProfilePic: profile editing passes false, any other use passes true.
        lytOption1.setOnClickListener(view -> {
            dismiss();
            if (onSelectImageSelection != null) {
                if(editProfilePic){
                 onSelectImageSelection.openGallery(false);
                }else{
                    onSelectImageSelection.openGallery(true);
                }
            }
        });
        lytOption2.setOnClickListener(view -> {
            dismiss();
            if (onSelectImageSelection != null) {
                onSelectImageSelection.openCamera();
            }
        });
        // The listener is attached whether or not the row is visible; it can only fire while the
        // row is shown.
        lyt_delete.setOnClickListener(view -> {
            dismiss();
            if (onSelectImageSelection != null) {
                onSelectImageSelection.deletePicture();
            }
        });
    }


    private void init(View view) {
        tvText = view.findViewById(R.id.tv_text);
        lytOption1 = view.findViewById(R.id.lyt_choose_from_library);
        lytOption2 = view.findViewById(R.id.lyt_chose_from_camera);
        tvOption1 = view.findViewById(R.id.tv_option_1);
        tvOption2 = view.findViewById(R.id.tv_option_2);
        ivOption1 = view.findViewById(R.id.iv_option_1);
        ivOption2 = view.findViewById(R.id.iv_option_2);
        lyt_delete = view.findViewById(R.id.lyt_delete);
        tvOption3 = view.findViewById(R.id.tv_option_3);
        ivOption3 = view.findViewById(R.id.iv_option_3);
        // Outside profile-photo mode, the title and the delete row keep whatever the layout
        // declares.
        if(editProfilePic){
            tvText.setText(getString(R.string.profile_photo));
            if(canDelete){
                lyt_delete.setVisibility(View.VISIBLE);
            }else{
                lyt_delete.setVisibility(View.GONE);
            }
        }
    }

}
