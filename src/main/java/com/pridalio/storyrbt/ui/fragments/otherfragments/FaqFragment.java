/*
 * Shows a searchable FAQ list loaded through FaqsViewModel. onCreateView binds the views and
 * starts the request. The search bar and list stay hidden behind a progress bar until a 200 result
 * arrives; each Faq then becomes a FaqQuestion holding a single FaqAnswer, and the list is handed
 * to FaqAdapter. Text in the search box is trimmed and passed to the adapter's filter once the
 * adapter exists.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.FaqAdapter;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.pojo.Faq;
import com.pridalio.storyrbt.pojo.FaqAnswer;
import com.pridalio.storyrbt.pojo.FaqQuestion;
import com.pridalio.storyrbt.viewmodels.FaqsViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends Fragment {

    private AppCompatImageView ivBack;
    private LinearLayout lytSearch;
    private AppCompatEditText etSearch;
    private CircleImageView civPicture;
    private TextView tvFaqTitle;
    private RecyclerView rvFaqs;
    private FaqAdapter faqAdapter;
    private FaqsViewModel faqsViewModel;
    /**
     * Made visible when the request starts, and hidden only by a 200 result.
     */
    private ProgressBar pb_loading_faq;
    private AppPreferences preferences;
    private SweetAlertDialog sweetAlertDialog;

    public FaqFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        init(view);
        // Must come after init, because it uses pb_loading_faq and faqsViewModel, which init sets
        // up.
        callFaqsAPI();
        return view;
    }

    private void callFaqsAPI() {

        // With no network, only the error dialog is shown and no request is made.
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            pb_loading_faq.setVisibility(View.VISIBLE);
            faqsViewModel.faqs();
        }
    }

    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        lytSearch = view.findViewById(R.id.lyt_search);
        etSearch = view.findViewById(R.id.et_search);
        civPicture = view.findViewById(R.id.civPicture);
        tvFaqTitle = view.findViewById(R.id.tv_faq_title);
        rvFaqs = view.findViewById(R.id.rv_faqs);
        pb_loading_faq = view.findViewById(R.id.pb_loading_faq);
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        preferences = new AppPreferences(requireContext());

        // The avatar is downloaded only when a non-empty image path is stored.
        if (preferences.getString("imagePath") != null && !preferences.getString("imagePath").isEmpty()) {
            ImageUtils.downloadImage(requireContext(), preferences.getString("imagePath"), civPicture, false);
        }

        // Both stay hidden until a successful load shows them, so no empty list or search box is
        // visible while loading.
        lytSearch.setVisibility(View.GONE);
        rvFaqs.setVisibility(View.GONE);

        // init() runs before the LiveData is observed. The observer is tied to the view lifecycle,
        // so it stops when the view is destroyed.
        faqsViewModel = new ViewModelProvider(this).get(FaqsViewModel.class);
        faqsViewModel.init();
        faqsViewModel.faqsLiveData().observe(getViewLifecycleOwner(), resource -> {
            if (resource != null) {
                // Only a 200 result changes the screen; a null or other status leaves the views as
                // they are.
                if (resource.getStatusCode() != null && resource.getStatusCode() == 200) {
                    pb_loading_faq.setVisibility(View.GONE);
                    lytSearch.setVisibility(View.VISIBLE);
                    rvFaqs.setVisibility(View.VISIBLE);
                    initFaqsRecyclerView(resource.getData().getFaq());
                }
            }
        });
    }

    /**
     * Each Faq maps to one question with a one-item answer list, so 3 Faqs give 3 questions with
     * one answer each. A new adapter is made on every successful result, replacing the previous
     * adapter and its filter state.
     */
    private void initFaqsRecyclerView(List<Faq> faqs) {
        List<FaqQuestion> faqQuestions = new ArrayList<>();
        for (Faq faq : faqs) {
            List<FaqAnswer> faqAnswers = new ArrayList<>();
            faqAnswers.add(new FaqAnswer(faq.getAnswer()));
            faqQuestions.add(new FaqQuestion(faq.getQuestion(), faqAnswers));
        }
        rvFaqs.setLayoutManager(new LinearLayoutManager(requireContext()));
        faqAdapter = new FaqAdapter(requireContext(),faqQuestions);
        rvFaqs.setAdapter(faqAdapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
    }

    private void setLayoutListeners() {
        // Back finishes the host activity rather than popping a back-stack entry.
        ivBack.setOnClickListener(v -> requireActivity().finish());

        // The search text is trimmed before filtering, so "  refund " filters on "refund".
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // faqAdapter is created only after a successful load; text restored into the box
                // before then (after a rotation) has nothing to filter yet.
                if (faqAdapter != null)
                    faqAdapter.getFilter().filter(etSearch.getText().toString().trim());
            }
        });
    }
}
