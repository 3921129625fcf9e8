// Stand-in for the map fragment of Google's map API, which draws only through Google Play
// services, a host program these machines lack. It shows a plain view and hands out one map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    /**
     * Gives the map even before onCreateView; Google's getMap returned null then.
     */
    public final GoogleMap getMap() {
        return map;
    }
}
