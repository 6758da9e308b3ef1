/*
 * Shows one tutorial slide: a text and an image whose resource ids arrive in the "MSG" and "IMG"
 * arguments.
 */
package eu.jalvirix.dailycompanion.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorvera.businessup.R;

public class SlideFragment extends Fragment {

	private int messageResId;
	private int imageResId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Both ids are read in onCreate so they are ready before onCreateView uses them; a missing
		// key yields 0.
		messageResId = args.getInt("MSG", 0);
		imageResId = args.getInt("IMG", 0);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without attaching it; the container is attached by the pager's
		// fragment manager.
		View view = inflater.inflate(R.layout.slider_tab_layout, container, false);
		((TextView) view.findViewById(R.id.slideDescription)).setText(getString(messageResId));
		((ImageView) view.findViewById(R.id.slideImage)).setImageResource(imageResId);
		return view;
	}
}
