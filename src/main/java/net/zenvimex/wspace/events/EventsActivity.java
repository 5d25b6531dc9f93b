/*
 * Shows a month calendar of events and lets the user open an event by tapping its day. Each time
 * the calendar changes month, fillDates queries the local events table for rows in that month of
 * any year, records their ids per day in datesInMonth and paints those days yellow, or with a red
 * border for today. singleClick then reads datesInMonth to start EventDetailActivity with the
 * first id of the tapped day. The starting month and year may come from string extras; otherwise
 * the current date is used, and saved state restores the calendar after recreation.
 */
package net.zenvimex.wspace.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zenvimex.wspace.AboutActivity;
import net.zenvimex.wspace.FaqActivity;
import net.zenvimex.wspace.FundationActivity;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.SettingsActivity;
import net.zenvimex.wspace.events.EventsContract.EventCol;
import net.zenvimex.wspace.helpers.DatabaseHelper;
import net.zenvimex.wspace.helpers.MenuHelper;
import net.zenvimex.wspace.helpers.Utils;

@SuppressLint("SimpleDateFormat")
public class EventsActivity extends AppCompatActivity {
	/**
	 * Intent extra keys read as decimal strings; the month is a zero-based Calendar month, e.g.
	 * "0" for January, because it is set directly on Calendar.MONTH.
	 */
	public static String CURRENTMONTH = "current_month";
	public static String CURRENTYEAR = "current_year";


	private CaldroidFragment caldroidFragment;
	private CaldroidFragment dialogCaldroidFragment;


	private boolean undo = false;
	/**
	 * Displayed month as Caldroid reports it in onChangeMonth, one-based (1 to 12); singleClick
	 * compares it with the zero-based Calendar month.
	 */
	private int _currMonth;

	/**
	 * Event ids per day of the displayed month: the index is the day number (1 to 31, index 0
	 * unused) and each list holds id strings in query order. Rebuilt by _clearData before each
	 * fill.
	 */
	private List<ArrayList> datesInMonth = new ArrayList<ArrayList>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events);
        Utils.setLang(this);
        MenuHelper.initMenuViews(this, R.id.menu_event);


        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");


		caldroidFragment = new CaldroidFragment();



		// Restore the saved state, or set up a fresh calendar
		if (savedInstanceState != null) {
			caldroidFragment.restoreStatesFromKey(savedInstanceState,
					"CALDROID_SAVED_STATE");
		} else {
			Bundle args = new Bundle();

			Calendar cal = Calendar.getInstance();

			// Each extra is removed after use so it is applied only once for this Intent.
			if (getIntent().getStringExtra(CURRENTMONTH) != null ) {
				String month = getIntent().getStringExtra(CURRENTMONTH);
				cal.set(Calendar.MONTH, Integer.parseInt(month));
				getIntent().removeExtra(CURRENTMONTH);
			}

			if (getIntent().getStringExtra(CURRENTYEAR) != null ) {
				String year = getIntent().getStringExtra(CURRENTYEAR);
				Log.i("YEAR",year);
				cal.set(Calendar.YEAR, Integer.parseInt(year));
				getIntent().removeExtra(CURRENTYEAR);
			}

			// The Calendar month is zero-based, so it is shifted by one for Caldroid, e.g.
			// Calendar month 2 (March) becomes 3.
			args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
			args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
			args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
			args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
			args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
			args.putInt(CaldroidFragment.THEME_RESOURCE, R.style.MyCaldroidTheme);


			caldroidFragment.setArguments(args);


		}
		
		FragmentTransaction t = getSupportFragmentManager()
				.beginTransaction();
		// The fragment must be in place before the listener fires, since fillDates draws into
		// caldroidFragment.
		t.replace(R.id.calendar1, caldroidFragment);

		t.commit();


		// Setup listener
		final CaldroidListener listener = new CaldroidListener() {

			@Override
			public void onSelectDate(Date date, View view) {
				singleClick(date);
			}

			@Override
			public void onChangeMonth(int month, int year) {
				// Stored before fillDates so later taps are checked against the month now shown.
				_currMonth = month;
				fillDates(month,year);

            }
			
			
			@Override
			public void onLongClickDate(Date date, View view) {
				// A long press opens the same detail screen as a tap.
				singleClick(date);
			}

            @Override
            public void onCaldroidViewCreated() {
                caldroidFragment.getDateViewPager();
            }
        };
        caldroidFragment.setCaldroidListener(listener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (caldroidFragment != null) {
			// The key must match the one passed to restoreStatesFromKey in onCreate.
			caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
		}
		
		if (dialogCaldroidFragment != null) {
			dialogCaldroidFragment.saveStatesToKey(outState,
					"DIALOG_CALDROID_SAVED_STATE");
		}
	}

	private void singleClick(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int aDay = cal.get(Calendar.DATE);

		// The six-week grid also shows days of adjacent months; only taps inside the displayed
		// month count, e.g. with _currMonth 3 only a date whose Calendar month is 2 (March)
		// passes.
		if (_currMonth - 1 == cal.get(Calendar.MONTH)) {

			// Days without events hold an empty list and are ignored; with several events on one
			// day only the first id is opened.
			if (datesInMonth.get(aDay).size() > 0) {
				Intent intent = new Intent(this, EventDetailActivity.class);
				intent.putExtra(EventDetailActivity.ARG_ITEM_ID, (String) datesInMonth.get(aDay).get(0));
				intent.putExtra(EventDetailActivity.CURRENTYEAR, caldroidFragment.getYear());
				startActivity(intent);
			}
		}
	}


	private void fillDates(int month, int year) {

		SQLiteOpenHelper helper = new DatabaseHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		String selectQuery = null;
		String strmonth;

		Cursor cursor = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ColorDrawable yellow = new ColorDrawable(getResources().getColor(R.color.yellow));

        // strftime('%m') returns a two-digit month, so single digits are padded, e.g. 3 becomes
        // "03".
        if (month < 10) {
			strmonth = "0" + month;
		} else {
			strmonth = Integer.toString(month);
		}

		// Matches the month in every year, ordered by day as a number; aday is the two-digit day,
		// e.g. "07".
		selectQuery = "SELECT _ID, strftime('%d', `certainDate`) as aday, certainDate, title, titleen FROM "+EventCol.TABLE_NAME + " " +
				"WHERE strftime('%m', `certainDate`) = '" + strmonth + "' ORDER BY CAST(aday as INTEGER)";

		Log.i("SQLLL",selectQuery);

		// очищаем все даты
		_clearData();

		// _clearData ran first, so background marks and day lists from the previous month are gone
		// before new ones are added.
		try {
			cursor = db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {

					String id = cursor.getString(0);
					String day = cursor.getString(1);
					String certainDate = cursor.getString(2);
					String title = cursor.getString(3);
					String titleen = cursor.getString(4);


					// A day string "07" parses to 7 and selects that day's list.
					datesInMonth.get(Integer.parseInt(day)).add(id);


					Date aDate = format.parse(certainDate);
					Calendar cal = Calendar.getInstance();
					cal.setTime(aDate);
					// Moves the stored date into the displayed year, so an event shows on the same
					// day every year.
					cal.set(Calendar.YEAR, year);


					// Compares day, month and year with today's date; a match gets the red-border
					// drawable, any other event day the shared yellow drawable.
					if (cal.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE) &&
						cal.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) &&
						cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
					) {
						caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.drawable.red_border_my), cal.getTime());
					} else {
						caldroidFragment.setBackgroundDrawableForDate(yellow, cal.getTime());
					}

				} while (cursor.moveToNext());

			} else {
				// With no rows for the month, the dialog shown depends on whether a network
				// connection is available.
				if (Utils.isNetworkConnectionAvailable(this)) {
					Utils.showEmptyDataDialog(this);
				} else {
					Utils.showNoConnectionDataDialog(this);
				}
			}

		} catch (Exception e) {
			// Any failure, including a date that does not parse, ends the loop; days already
			// filled stay filled.
			Log.e("MyApp", e.getMessage());
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
			if (db!=null) {
				db.close();
				// Redraws the calendar so the new backgrounds show; this runs even after an error.
				caldroidFragment.refreshView();
			}

        }

	}

	
	private void _clearData() {

		// Removes every date background, including ones set for other months.
		caldroidFragment.getBackgroundForDateTimeMap().clear();

		for (int i = 0; i <= 31; i++) {
			// add inserts at index i, so indexes 0 to 31 are fresh empty lists whatever the list
			// held before.
			datesInMonth.add(i, new ArrayList());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean ret = true;
		int id = item.getItemId();

		// Each known menu id starts its screen and returns true; other items go to the superclass.
		if (id == R.id.action_settings) {
			Intent i = new Intent(getBaseContext(), SettingsActivity.class);
			startActivity(i);
		} else if (id == R.id.action_about) {
			Intent i = new Intent(getBaseContext(), AboutActivity.class);
			startActivity(i);
		} else if (id == R.id.action_foundation) {
			Intent i = new Intent(getBaseContext(), FundationActivity.class);
			startActivity(i);
		} else if (id == R.id.action_help) {
			Intent i = new Intent(getBaseContext(), FaqActivity.class);
			startActivity(i);
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context in the stored language before the activity uses it, so resources
		// load in that language.
		super.attachBaseContext(Utils.updateLang(newBase, Utils.getLang(newBase)));
	}
}
