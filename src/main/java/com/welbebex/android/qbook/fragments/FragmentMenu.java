/*
 * Shows a ListView filled with the fixed mTitles strings, one row per entry using the
 * submenu_paint row layout. Taps reach selectItem through DrawerItemClickListener, carrying the
 * row position.
 */
package com.welbebex.android.qbook.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.kiwadigital.android.qbook.R;

public class FragmentMenu extends Fragment {

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With a null root, the layout_* attributes of the inflated root are not resolved against
        // the container, and the view is not attached here.
        return inflater.inflate(R.layout.fragment_menu, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) view.findViewById(R.id.list_view);
        // mTitles is a field initializer, so it is already filled when the instance is
        // constructed, well before onViewCreated runs, even though it is declared below.
        mListView.setAdapter(new ArrayAdapter<String>(
                getActivity(), R.layout.submenu_paint, mTitles));

        mListView.setOnItemClickListener(new DrawerItemClickListener());
    }

    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {
            selectItem(position);
        }
    }

    private void selectItem(int position) {

    }

    private String mTitles[] = new String[]{"Cheese",
            "Pepperoni", "Black Olives"
    }; // TODO: Make this resource
}
