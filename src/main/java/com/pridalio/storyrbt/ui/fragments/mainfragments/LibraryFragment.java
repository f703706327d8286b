/*
 * Hosts two tabbed pages in a ViewPager2 backed by LibraryViewPagerAdapter, with TabLayoutMediator
 * labelling each tab from the tabs array by position. init reads the labels during onCreateView,
 * before onViewCreated wires the pager, selects page 0 and attaches the tabs.
 */
package com.pridalio.storyrbt.ui.fragments.mainfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.LibraryViewPagerAdapter;

public class LibraryFragment extends Fragment {

    private TabLayout tlLibrary;
    private ViewPager2 vpLibrary;
    private String[] tabs;

    public LibraryFragment() {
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
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
        // The adapter must be set before the tabs are attached, since TabLayoutMediator.attach
        // throws when the ViewPager2 has no adapter.
        setupViewPager();
        loadAppropriateFragment();
        setupTabLayout();
    }

    private void setupTabLayout() {
        // Labels are looked up by page position, so the order of the tabs array must match the
        // adapter's page order; a position beyond its two entries would throw.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tlLibrary, vpLibrary, (tab, position) ->
                tab.setText(tabs[position])
        );
        tabLayoutMediator.attach();
    }

    private void loadAppropriateFragment() {
        vpLibrary.setCurrentItem(0);
    }

    private void setupViewPager() {
        vpLibrary.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });

        LibraryViewPagerAdapter pagerAdapter = new LibraryViewPagerAdapter(requireActivity());
        vpLibrary.setAdapter(pagerAdapter);
        // Keeps the neighbouring page alive, so pages stay created and resumed while hidden;
        // CategoriesFragment checks isHidden before fetching for this reason.
        vpLibrary.setOffscreenPageLimit(2);
        // Swiping is turned off, so pages change only when a tab is selected.
        vpLibrary.setUserInputEnabled(false);
    }

    private void init(View view) {

        tlLibrary = view.findViewById(R.id.tl_library);
        vpLibrary = view.findViewById(R.id.vp_library);

        // Index 0 labels the first page and index 1 the second.
        tabs = new String[]{getString(R.string.text_categories), getString(R.string.text_copied_stories)};

    }

    private void setLayoutListeners() {
    }
}
