package com.pridalio.storyrbt.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.pridalio.storyrbt.ui.fragments.mainfragments.CategoriesFragment;
import com.pridalio.storyrbt.ui.fragments.mainfragments.CopiedStoriesFragment;

/**
 * The two library tabs: 0 categories, 1 copied stories. The pages live in the activity's fragment
 * manager, where the main screen's search finds them.
 */
public class LibraryViewPagerAdapter extends FragmentStateAdapter {

    public LibraryViewPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any position other than 1 gives the categories page.
        if (position == 1)
            return new CopiedStoriesFragment();
        return new CategoriesFragment();
    }

    @Override
    public int getItemCount() {
        // Fixed at two, to match the two library tabs. The pages are indexed 0 and 1.
        return 2;
    }
}
