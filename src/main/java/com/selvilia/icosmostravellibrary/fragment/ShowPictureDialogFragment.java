package com.selvilia.icosmostravellibrary.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a lesson picture enlarged. Its "Category" argument is the value of the page's img: link:
 * the picture's absolute path, the same file the page's img tag shows.
 */
public class ShowPictureDialogFragment extends DialogFragment {

    /**
     * Sets no arguments. The caller must set the "Category" argument before showing the dialog, or
     * onCreateView fails on getArguments.
     */
    public static ShowPictureDialogFragment newInstance() {
        return new ShowPictureDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // decodeFile returns null for a missing or unreadable file, which leaves the dialog empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getArguments().getString("Category")));
        return imageView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enlarged: the picture fills the screen's width.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
