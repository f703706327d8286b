/*
 * Shows a vertical list of categories fetched through CategoriesViewModel and opens a tapped
 * category in OtherActivity. Each onResume asks the view model for categories unless the fragment
 * is hidden. The shimmer placeholder replaces the list only while nothing is loaded yet. The
 * LiveData observer set up in init hides the placeholder, refills the shared list, and either
 * builds the adapter on the first successful response or notifies it afterwards. A 500 status
 * shows the server error dialog, and with no network the network error dialog is shown instead of
 * fetching.
 */
package com.pridalio.storyrbt.ui.fragments.mainfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.CategoriesAdapter;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Category;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SpecificCategoryFragment;
import com.pridalio.storyrbt.viewmodels.CategoriesViewModel;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends Fragment implements OnRecyclerItemClickListener.onCategoryItemClickListener {

    private RecyclerView rvCategories;
    private ShimmerFrameLayout shimmerCategories;
    /**
     * Backing list for the adapter and for click positions; only init assigns it, before any
     * adapter exists, and later responses change it in place.
     */
    private List<Category> categoryList;
    public CategoriesAdapter categoriesAdapter;
    private CategoriesViewModel categoriesViewModel;

    public CategoriesFragment() {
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
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initCategoriesRecyclerView() {
        rvCategories.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        categoriesAdapter = new CategoriesAdapter(requireContext(), categoryList, this);
        rvCategories.setAdapter(categoriesAdapter);
    }

    private void init(View view) {

        rvCategories = view.findViewById(R.id.rv_categories);
        shimmerCategories = view.findViewById(R.id.shimmer_categories);

        categoryList = new ArrayList<>();

        // The view model is scoped to the fragment, so a recreated view gets the same view model
        // while categoryList starts empty again; the observer is tied to the view lifecycle and is
        // removed with the view.
        categoriesViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
        categoriesViewModel.init();
        categoriesViewModel.getCategoriesLiveData().observe(getViewLifecycleOwner(), response -> {
            // Any delivery, even a null or failed response, ends the loading state when nothing is
            // shown yet; when items are already shown, the shimmer was never started.
            if (categoryList.size() == 0) {
                shimmerCategories.setVisibility(View.GONE);
                shimmerCategories.stopShimmer();
                rvCategories.setVisibility(View.VISIBLE);
            }
            if (response == null) return;
            // Only 200 and 500 are acted on; a null status or any other code leaves the current
            // list as it is.
            if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                if (response.getData() != null) {
                    // Clearing and refilling the same list keeps the reference the adapter was
                    // built with; e.g. a first 200 with three categories creates the adapter, and
                    // a later 200 with four only notifies it.
                    categoryList.clear();
                    categoryList.addAll(response.getData().getCategories());
                    if (rvCategories.getAdapter() == null) {
                        initCategoriesRecyclerView();
                    } else {
                        categoriesAdapter.notifyDataSetChanged();
                    }
                }
            } else if (response.getStatusCode() != null && response.getStatusCode() == 500) {
                Utils.showServerErrorDialog(requireActivity());
            }
        });
    }

    @Override
    public void onCategoryItemClick(int position) {
        // OtherActivity receives the name of the fragment class to host and the tapped Category;
        // request code 2 tags the result.
        Intent intent = new Intent(requireContext(), OtherActivity.class);
        intent.putExtra("fragmentName", SpecificCategoryFragment.class.getName());
        intent.putExtra("category'", categoryList.get(position));
        startActivityForResult(intent, 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the fetch only when the fragment is hidden; isVisible() would also skip a first
        // resume that comes before the view is attached to the window.
        if (isHidden()) return;
        callCategoriesAPI();
    }

    private void callCategoriesAPI() {
        // The shimmer replaces the list only when nothing is loaded yet, so a refresh keeps the
        // current items visible until the observer updates them.
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            if (categoryList.size() == 0) {
                shimmerCategories.setVisibility(View.VISIBLE);
                shimmerCategories.startShimmer();
                rvCategories.setVisibility(View.GONE);
            }
            categoriesViewModel.getCategories();
        }
    }

    @Override
    public void onCategorySelectionItemClick(int position, Integer categoryId) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
