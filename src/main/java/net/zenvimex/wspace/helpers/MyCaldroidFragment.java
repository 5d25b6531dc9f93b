/*
 * Calendar fragment built on the Caldroid library that swaps in the app's own calendar layout and
 * date grid layout. onCreateView inflates my_calendar_view through the base class's theme
 * inflater, stretches the root and the months pager to fill their parent, then returns the view
 * produced by the base class's own onCreateView; getGridViewRes supplies the grid layout.
 */
package net.zenvimex.wspace.helpers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;

import net.zenvimex.wspace.R;

public class MyCaldroidFragment extends CaldroidFragment
{
	private TextView monthTitleTextView;
	private Button leftArrowButton;
	private Button rightArrowButton;
	private GridView weekdayGridView;
	private int themeResource = R.style.CaldroidDefault;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflater and the activity get the same theme, so views inflated here and any the
		// activity later inflates share it.
		LayoutInflater localInflater = getThemeInflater(getActivity(),
				inflater, themeResource);
		getActivity().setTheme(themeResource);
		View view = localInflater.inflate(R.layout.my_calendar_view, container, false);
		// The params are only non-null when a container is passed, since inflating with false
		// attaches none otherwise; without one the view gets new params.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Height is forced to MATCH_PARENT even when the container supplied params with another
		// height.
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		view.setLayoutParams(params);

		ViewGroup swipeview = (ViewGroup)view.findViewById(R.id.months_infinite_pager);
		// The pager gets the same params object as the root, so both fill their parent.
		swipeview.setLayoutParams(params);
		
		refreshView();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	

  @Override
	protected int getGridViewRes()
	{
		// Layout resource used for each month's grid of day cells.
		return R.layout.my_date_grid_fragment;
	}
}
