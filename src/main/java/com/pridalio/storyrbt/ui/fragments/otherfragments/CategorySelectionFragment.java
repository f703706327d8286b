/*
 * Shows a vertical list of categories loaded from the server and forwards the chosen category,
 * together with the video files received in its arguments, to another screen. Arguments are read
 * in onCreate, the views and the view model observer are set up in onCreateView, the adapter is
 * attached in onViewCreated, and the fetch is repeated in every onResume. The observer refills the
 * same list instance the adapter was built with, so notifyDataSetChanged is enough to show new
 * rows. Tapping a row starts OtherActivity with extras naming SelectedVideosFragment.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.CategorySelectionAdapter;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Category;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.viewmodels.CategoriesViewModel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategorySelectionFragment extends Fragment implements OnRecyclerItemClickListener.onCategoryItemClickListener {

    /**
     * Read from the "videoPath" argument and passed on unchanged in the intent; stays null when
     * the fragment got no arguments.
     */
    private List<File> videoPathsList;
    /**
     * Created once in init and handed to the adapter; the observer clears and refills this
     * instance rather than replacing it, so the adapter keeps pointing at current data.
     */
    private List<Category> categoryList;
    private RecyclerView rvCategories;
    private CategorySelectionAdapter categoriesAdapter;
    private CategoriesViewModel categoriesViewModel;
    private AppCompatImageView ivBack;

    public CategorySelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Unchecked cast; a missing key leaves the field null.
            videoPathsList = (List<File>) getArguments().getSerializable("videoPath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_selection, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initCategoriesRecyclerView();
        setLayoutListeners();
    }

    //Adding Listeners To Layout
    private void setLayoutListeners() {
        ivBack.setOnClickListener(view -> requireActivity().onBackPressed());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so coming back from the next screen reloads the categories.
        callCategoriesAPI();
    }

    //Getting Categories From Server
    private void callCategoriesAPI() {
        // Without a network only the error dialog shows, and the list keeps whatever rows it
        // already had.
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            categoriesViewModel.getCategories();
        }
    }

    //Init Categories Recycler View
    private void initCategoriesRecyclerView() {
        rvCategories.setLayoutManager(new LinearLayoutManager(requireContext(),
                LinearLayoutManager.VERTICAL, false));
        // categoryList is still empty here; rows appear only after the observer fills it.
        categoriesAdapter = new CategorySelectionAdapter(requireContext(),
                categoryList, this);
        rvCategories.setAdapter(categoriesAdapter);
    }

    //Init Layout Views
    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        rvCategories = view.findViewById(R.id.rv_categories);
        categoryList = new ArrayList<>();
        categoriesViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
        categoriesViewModel.init();
        // The adapter used in this callback is created later in onViewCreated, and a
        // view-lifecycle observer is only called once that lifecycle is started, which is after
        // onViewCreated. Only a response with status 200 and non-null data replaces the list; any
        // other response leaves the current rows untouched.
        categoriesViewModel.getCategoriesLiveData().observe(getViewLifecycleOwner(),
                categoriesResponse -> {
                    if (categoriesResponse != null && categoriesResponse.getStatusCode() != null &&
                            categoriesResponse.getStatusCode() == 200 && categoriesResponse.getData() != null) {
                        categoryList.clear();
                        categoryList.addAll(categoriesResponse.getData().getCategories());
                        categoriesAdapter.notifyDataSetChanged();
                    }
                });
    }


    @Override
    public void onCategoryItemClick(int position) {

    }

    @Override
    public void onCategorySelectionItemClick(int position, Integer id) {
        // The category ID comes from the adapter row; the position is not used.
        goToSelectedVideosFragment(id);
    }

    //Navigation Helping Methods
    private void goToSelectedVideosFragment(Integer categoryId) {
        Intent intent = new Intent(requireContext(), OtherActivity.class);
        intent.putExtra("fragmentName", SelectedVideosFragment.class.getName());
        intent.putExtra("videoPath", (Serializable) videoPathsList);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("fromCategories", false);
        // Any result comes back under request code 2.
        startActivityForResult(intent, 2);
    }
}
