package com.pridalio.storyrbt.common;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows a fragment in a container of the given activity, replacing what is there. The tag is used
 * both as the fragment tag (screens look fragments up by it) and as the back stack name, so every
 * loaded screen can be popped back.
 */
public class LoadFragment {

    /**
     * Loads the first fragment an activity shows.
     */
    public static void loadActivityFragment(Fragment fragment, String tag, FragmentActivity activity, int containerId) {
        loadActivityFragmentWithData(fragment, tag, activity, null, containerId);
    }

    /**
     * A null bundle leaves any arguments already on the fragment as they are. commit() is
     * asynchronous, so the fragment is not attached yet when this returns.
     */
    public static void loadActivityFragmentWithData(Fragment fragment, String tag, FragmentActivity activity, Bundle bundle, int containerId) {
        if (bundle != null)
            fragment.setArguments(bundle);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment, tag);
        // Using the tag as the back stack name lets a caller pop back to this screen by name.
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Loads a fragment from another fragment of the same activity.
     */
    public static void loadFragment(Fragment fragment, String tag, FragmentActivity activity, int containerId) {
        loadFragmentWithData(fragment, tag, activity, null, containerId);
    }

    public static void loadFragmentWithData(Fragment fragment, String tag, FragmentActivity activity, Bundle bundle, int containerId) {
        // Runs the same transaction as loadActivityFragmentWithData.
        loadActivityFragmentWithData(fragment, tag, activity, bundle, containerId);
    }
}
