/*
 * Inflates the fragment_select_test_kind layout without attaching it to the container, since the
 * caller attaches it. The fragment holds no state or logic of its own.
 */
package pellatro.enwords;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pellatro.endjl.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class SelectTestKindFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_test_kind, container, false);
    }
}
