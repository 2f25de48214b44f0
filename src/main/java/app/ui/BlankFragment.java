/*
 * Fragment that only inflates a fixed blank layout and keeps no state. Its onCreate adds nothing
 * beyond the superclass.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brarilor.mobile.splitcheck.R;

public class BlankFragment extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one has
     * to exist.
     */
    public BlankFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_blank, container, false);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
