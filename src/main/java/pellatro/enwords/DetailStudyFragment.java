/*
 * Android support fragment that shows a study detail screen purely by inflating its layout
 * resource, holding no state.
 */
package pellatro.enwords;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pellatro.endjl.R;

public class DetailStudyFragment extends Fragment {
    public DetailStudyFragment() {
        // Required empty public constructor
    }

    /**
     * Passing false leaves attaching to the fragment manager; container only supplies layout
     * parameters for the inflated root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_detail_study, container, false);
    }

}
