/*
 * Shows one page of the help screens. The drawable id is kept in the fragment's arguments, which
 * the system restores when it recreates the fragment, so onCreateView always reads it from there.
 */
package com.dradedor.cofidoc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dradedor.cofidoc.R;

/**
 * One page of the help screens: shows the drawable it was created with.
 */
public class TutoFragment extends Fragment {

    private static final String ARG_DRAWABLE = "drawable";

    /**
     * Create pages through this method, not the bare constructor: without arguments,
     * requireArguments in onCreateView throws IllegalStateException.
     */
    public static TutoFragment newInstance(int drawableRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE, drawableRes);
        TutoFragment fragment = new TutoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tuto, container, false);
        ImageView image = view.findViewById(R.id.img_tuto_kine);
        image.setImageResource(requireArguments().getInt(ARG_DRAWABLE));
        return view;
    }
}
