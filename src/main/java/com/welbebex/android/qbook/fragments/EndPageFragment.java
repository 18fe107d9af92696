package com.welbebex.android.qbook.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.QbookMainActivity;

public class EndPageFragment extends Fragment {
    /**
     * Only newInstance sets this, and it is not stored in the fragment arguments, so an instance
     * created any other way holds 0.0 and every scaled size below becomes 0.
     */
    private double scaleFactor;

    public static EndPageFragment newInstance(double scaleFactor) {

        EndPageFragment fragment = new EndPageFragment();
        fragment.scaleFactor = scaleFactor;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // In chapter mode the store buttons are never looked up, so no sizes or listeners are
        // applied.
        boolean useChapter = QBookApplication.getConfigManager().useChapterInsteadOfLanguage();
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        View rootView = null;
        if (portrait) {
            rootView = inflater.inflate(R.layout.endpage_portrait_layout, container, false);
        } else {
            rootView = inflater.inflate(R.layout.endpage_landscape_layout, container, false);
        }
        if (useChapter) {
            return rootView;
        }
        ImageButton playStoreButton, playStoreButton2, playStoreButton3;
        Button kiwaLinkButton;
        playStoreButton = playStoreButton2 = playStoreButton3 = null;
        if (portrait) {
            rootView = inflater.inflate(R.layout.endpage_portrait_layout, container, false);
            playStoreButton = (ImageButton) rootView.findViewById(R.id.btnPlayStore);
            RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) playStoreButton.getLayoutParams();
            // The int cast truncates, so scaleFactor 0.5 gives a 269 x 86 button with a top margin
            // of 325.
            mainParams.width = (int) (539 * scaleFactor);
            mainParams.height = (int) (173 * scaleFactor);
            mainParams.topMargin = (int) (650 * scaleFactor);
            kiwaLinkButton = null;
        } else {
            rootView = inflater.inflate(R.layout.endpage_landscape_layout, container, false);
            playStoreButton = (ImageButton) rootView.findViewById(R.id.btnPlayStore);
            playStoreButton2 = (ImageButton) rootView.findViewById(R.id.btnPlayStore2);
            playStoreButton3 = (ImageButton) rootView.findViewById(R.id.btnPlayStore3);
            kiwaLinkButton = (Button) rootView.findViewById(R.id.btnKiwaLink);
            RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) playStoreButton.getLayoutParams();
            mainParams.width = (int) (300 * scaleFactor);
            mainParams.height = (int) (351 * scaleFactor);
            mainParams.topMargin = (int) (165 * scaleFactor);
            // Listeners capture this array, and each one checks the length before indexing, so a
            // list with fewer entries than buttons leaves the extra buttons doing nothing.
            final String[] playStoreItems = QBookApplication.getConfigManager().playStoreItems();
            playStoreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {

                    if (playStoreItems.length > 0) {
                        try {
                            String url = playStoreItems[0].replace("http://play.google.com/store/apps/", "market://");
                            url = url.replace("http://play.google.com/store/", "market://");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreItems[0])));
                        }
                    }
                }
            });
            // findViewById returns null when the landscape layout lacks this id, and then the
            // button gets neither size nor listener.
            if (playStoreButton2 != null) {
                mainParams = (RelativeLayout.LayoutParams) playStoreButton2.getLayoutParams();
                mainParams.width = (int) (300 * scaleFactor);
                mainParams.height = (int) (351 * scaleFactor);
                mainParams.topMargin = (int) (165 * scaleFactor);
                // Only the second button gets left and right margins; the first and third keep the
                // margins from their layout.
                mainParams.leftMargin = (int) (48 * scaleFactor);
                mainParams.rightMargin = (int) (48 * scaleFactor);
                playStoreButton2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        if (playStoreItems.length > 1) {
                            try {
                                String url = playStoreItems[1].replace("http://play.google.com/store/apps/", "market://");
                                url = url.replace("http://play.google.com/store/", "market://");
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreItems[1])));
                            }
                        }
                    }
                });
            }
            if (playStoreButton3 != null) {
                mainParams = (RelativeLayout.LayoutParams) playStoreButton3.getLayoutParams();
                mainParams.width = (int) (300 * scaleFactor);
                mainParams.height = (int) (351 * scaleFactor);
                mainParams.topMargin = (int) (165 * scaleFactor);
                playStoreButton3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        if (playStoreItems.length > 2) {
                            try {
                                String url = playStoreItems[2].replace("http://play.google.com/store/apps/", "market://");
                                url = url.replace("http://play.google.com/store/", "market://");
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreItems[2])));
                            }
                        }
                    }
                });
            }
        }
        // The link button is only looked up in the landscape branch, so in portrait it stays null
        // and this block is skipped.
        if (kiwaLinkButton != null) {
            kiwaLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.kiwadigital.com"));
                    getActivity().startActivity(intent);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        if (QBookApplication.getConfigManager().useChapterInsteadOfLanguage()) {
            ((QbookMainActivity) getActivity()).getLanguages();
        }
    }
}
