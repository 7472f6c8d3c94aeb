/*
 * Supplies a fragment's view by inflating the fragment_choose_test layout, with no state or extra
 * setup.
 */
package pellatro.enwords;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pellatro.endjl.R;

public class ChooseTestFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // container itself.
        View root = inflater.inflate(R.layout.fragment_choose_test, container, false);
        return root;
    }
}
