package com.pridalio.storyrbt.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.pridalio.storyrbt.ui.fragments.mainfragments.LibraryFragment;
import com.pridalio.storyrbt.ui.fragments.mainfragments.MyStoriesFragment;

/**
 * The two pages of the main screen: 0 my stories, 1 the library. The order matches the bottom
 * navigation tabs.
 */
public class MainViewPagerAdapter extends FragmentStateAdapter {

    public MainViewPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any position other than 1 gives the my-stories page.
        if (position == 1)
            return new LibraryFragment();
        return new MyStoriesFragment();
    }

    @Override
    public int getItemCount() {
        // Fixed at two pages, one for each bottom navigation tab.
        return 2;
    }
}
