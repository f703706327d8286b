/*
 * Supplies the pages of a ViewPager, one page per story video, each showing a rounded thumbnail
 * loaded from the video link and a play icon. The pager asks instantiateItem for pages near the
 * current one and destroyItem for those that scroll away. The inflated view itself is the key
 * object returned to the pager. A tap on the play icon passes the page position and link to the
 * supplied listener.
 */
package com.pridalio.storyrbt.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.StoryVideo;

import java.util.List;

public class SlidingVideosAdapter extends PagerAdapter {


    private LayoutInflater inflater;
    private Context context;
    private Boolean isEmpty;
    private List<StoryVideo> storyVideoList;
    private OnRecyclerItemClickListener.onStoryVideoItemClickListener onStoryVideoItemClickListener;

    public SlidingVideosAdapter(Context context, List<StoryVideo> storyVideoList,
                                OnRecyclerItemClickListener.onStoryVideoItemClickListener onStoryVideoItemClickListener, Boolean isEmpty) {
        this.context = context;
        this.storyVideoList = storyVideoList;
        this.onStoryVideoItemClickListener = onStoryVideoItemClickListener;
        this.isEmpty = isEmpty;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return storyVideoList.size();
    }

    /**
     * instantiateItem returns the page view as its key, so a page belongs to a key exactly when
     * they are the same view.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        View imageLayout = inflater.inflate(R.layout.item_story_video, view, false);

        final RoundedImageView rivVideo = (RoundedImageView) imageLayout
                .findViewById(R.id.riv_video);
        final AppCompatImageView ivPlayStory = (AppCompatImageView) imageLayout
                .findViewById(R.id.iv_play_story);

        // The list is read by position each time a page is built, so a changed list shows up only
        // after the pager rebuilds its pages.
        ImageUtils.downloadImage(context, storyVideoList.get(position).getVideoLink(), rivVideo, true);

        // Inserting at index 0 places the page first among the container's children; the pager
        // positions pages itself, so this affects child order, not layout.
        view.addView(imageLayout, 0);

        // The page position is passed as the video id, and the link is read from the list again at
        // tap time.
        ivPlayStory.setOnClickListener(v -> onStoryVideoItemClickListener.onStoryVideoClick(position, storyVideoList.get(position).getVideoLink()));
        return imageLayout;
    }

    /**
     * The object is the page view returned by instantiateItem, so removing it undoes the addView
     * above.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, so nothing is restored after recreation and the pages are
        // rebuilt from the list.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
