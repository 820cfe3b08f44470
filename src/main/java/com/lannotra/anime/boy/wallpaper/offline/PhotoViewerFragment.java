/*
 * Shows one gallery page. newInstance packs the photo's asset path, title, caption and caption
 * visibility into the fragment's arguments. onCreateView reads them to fill the inflated page and
 * passes the asset to a PhotoLoader. setCaptionsVisible writes the new visibility back into the
 * same arguments. The arguments Bundle is the one place the caption state is kept, so a page whose
 * view is built later starts from the last state that was set.
 */
package com.lannotra.anime.boy.wallpaper.offline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a gallery: a photo with its title and caption.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    /**
     * Set only by newInstance. A fragment that the system re-creates from its arguments has null
     * here and falls back to the shared instance in onCreateView.
     */
    private PhotoLoader loader;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionsVisible, PhotoLoader loader) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);

        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        // The loader is held in a field rather than in the Bundle, so it does not survive
        // re-creation; onCreateView handles that case.
        fragment.loader = loader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_page, container, false);
        Bundle args = getArguments();

        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        view.findViewById(R.id.photo_captions).setVisibility(
                args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);

        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // Falls back to the process-wide PhotoLoader when this fragment was not made by
        // newInstance.
        if (loader == null) {
            loader = PhotoLoader.getInstance(getActivity());
        }
        loader.loadAsset(args.getString(ARG_ASSET_PATH), photo);
        // Registered with the hosting activity, so the long-press menu of the photo is built by
        // that activity's context-menu callbacks.
        getActivity().registerForContextMenu(photo);
        return view;
    }

    /**
     * Keeps the state for the page's view, now or once it is made, and shows or hides the
     * captions of a view that exists, fading them when animate is set.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Written before the view check, so a page with no view yet still picks up this state when
        // onCreateView runs.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);

        View view = getView();
        if (view != null) {
            View captions = view.findViewById(R.id.photo_captions);
            if (animate) {
                AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
                // The fade lasts the platform's short animation time. The visibility is set on the
                // next line, straight after the animation starts.
                fade.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                captions.startAnimation(fade);
            }
            captions.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
