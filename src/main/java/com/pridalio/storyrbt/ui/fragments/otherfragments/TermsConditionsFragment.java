/*
 * Fetches terms and conditions text through a view model and shows it in a WebView. onCreateView
 * inflates the layout, then init binds the views, loads the saved profile picture and subscribes
 * to the view model's live data. Only after that does callTermsConditionsAPI start the request, so
 * the observer is already in place when the response arrives. The progress bar is shown when the
 * request starts and hidden when a response is delivered. Without a network connection no request
 * is made and an error dialog is shown instead.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.pojo.TermsConditions;
import com.pridalio.storyrbt.viewmodels.TermsConditionsViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

public class TermsConditionsFragment extends Fragment {

    private TermsConditionsViewModel termsConditionsViewModel;

    private ImageView ivBack;
    private WebView wvTermsConditions;

    private ProgressBar pbLoadingTerms;

    private SweetAlertDialog sweetAlertDialog;

    private CircleImageView civPicture;

    private AppPreferences preferences;

    public TermsConditionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_terms_conditions,
                container,
                false);

        // init must run first because callTermsConditionsAPI uses pbLoadingTerms and
        // termsConditionsViewModel, which only init assigns; the reverse order would use null
        // fields.
        init(view);
        callTermsConditionsAPI();
        return view;
    }

    private void callTermsConditionsAPI() {
        // Without a network connection no request is sent, so the progress bar never appears and
        // the WebView stays empty.
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            pbLoadingTerms.setVisibility(View.VISIBLE);
            termsConditionsViewModel.getTermsConditions();
        }
    }

    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        wvTermsConditions = view.findViewById(R.id.wv_terms_conditions);
        civPicture = view.findViewById(R.id.civPicture);
        pbLoadingTerms = view.findViewById(R.id.pb_loading_terms);
        // Back finishes the whole hosting activity rather than popping a fragment.
        ivBack.setOnClickListener(view1 -> requireActivity().finish());

        sweetAlertDialog = new SweetAlertDialog(requireContext(),
                SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(),
                R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);
        preferences=new AppPreferences(requireContext());
        // The picture is loaded only when a non-empty imagePath preference is stored; otherwise
        // civPicture keeps whatever the layout gives it.
        if (preferences.getString("imagePath")!=null &&
                !preferences.getString("imagePath").isEmpty()){
            ImageUtils.downloadImage(requireContext(),preferences.getString("imagePath"),civPicture,false);
        }

        termsConditionsViewModel = new ViewModelProvider(this).get(TermsConditionsViewModel.class);
        termsConditionsViewModel.init();
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. The
        // progress bar is hidden on every response, even when the data is null, and in that case
        // the WebView is left unchanged.
        termsConditionsViewModel.termsLiveData().observe(getViewLifecycleOwner(), response -> {
            pbLoadingTerms.setVisibility(View.GONE);
            TermsConditions termsConditions = response.getData();
            if (termsConditions != null) {
                String mimeType = "text/html";
                String encoding = "UTF-8";

                // The server text is wrapped in a justified paragraph and passed to the WebView as
                // HTML, so any markup it contains is rendered.
                String data =
                        "<p style=\"text-align: justify; \">" + termsConditions.getTermsConditions() + "</p>";

                // With a null base URL and a null history URL, the wrapped text is rendered as
                // UTF-8 HTML.
                wvTermsConditions.loadDataWithBaseURL(null, data, mimeType, encoding, null);
            }
        });
    }
}
