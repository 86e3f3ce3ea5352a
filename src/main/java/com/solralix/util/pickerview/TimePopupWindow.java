/*
 * A full-width popup with year, month and day WheelViews whose item indices map straight to
 * Calendar fields: year = 1900 + index, month = index (Calendar months start at 0), day = index +
 * 1. Changing the year or month rebuilds the day wheel for that month's length. showAtLocation
 * with a date sets the wheels before showing, and the submit button turns the wheels back into a
 * Date for the listener.
 */
package com.solralix.util.pickerview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solralix.moneytree.R;
import com.solralix.util.pickerview.lib.NumericWheelAdapter;
import com.solralix.util.pickerview.lib.OnWheelChangedListener;
import com.solralix.util.pickerview.lib.WheelView;

import java.util.Calendar;
import java.util.Date;

/**
 * A bottom popup with year, month and day wheels;
 * "确定" hands the picked date to the OnTimeSelectListener, "取消" only closes.
 */
public class TimePopupWindow extends PopupWindow implements View.OnClickListener {

	public enum Type {
		YEAR_MONTH_DAY
	}

	public interface OnTimeSelectListener {
		public void onTimeSelect(Date date);
	}

	private static final int START_YEAR = 1900, END_YEAR = 2100;

	private WheelView wvYear, wvMonth, wvDay;
	private View btnSubmit, btnCancel;
	private OnTimeSelectListener timeSelectListener;

	public TimePopupWindow(Context context, Type type) {
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background together with outside touch and focus lets a touch outside or the
		// back key dismiss the popup.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		setFocusable(true);

		View rootView = LayoutInflater.from(context).inflate(R.layout.pw_time, null);
		btnSubmit = rootView.findViewById(R.id.btnSubmit);
		btnCancel = rootView.findViewById(R.id.btnCancel);
		btnSubmit.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		wvYear = (WheelView) rootView.findViewById(R.id.year);
		wvMonth = (WheelView) rootView.findViewById(R.id.month);
		wvDay = (WheelView) rootView.findViewById(R.id.day);
		// 1900..2100 gives 201 year items; a date outside that range leaves the year wheel where
		// it was, since setCurrentItem ignores such an index.
		wvYear.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		wvYear.setLabel("年");
		wvMonth.setAdapter(new NumericWheelAdapter(1, 12));
		wvMonth.setLabel("月");
		wvDay.setAdapter(new NumericWheelAdapter(1, 31));
		wvDay.setLabel("日");
		OnWheelChangedListener daysListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		wvYear.addChangingListener(daysListener);
		wvMonth.addChangingListener(daysListener);
		setContentView(rootView);
	}

	// The day wheel holds as many days as the picked month has.
	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(START_YEAR + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), 1);
		// setAdapter clamps the day: with day 31 picked, switching to a 30-day month moves the day
		// to 30, and February of a leap year gives 29 items.
		wvDay.setAdapter(new NumericWheelAdapter(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
		this.timeSelectListener = timeSelectListener;
	}

	public void showAtLocation(View parent, int gravity, int x, int y, Date date) {
		Calendar c = Calendar.getInstance();
		if (date != null) {
			c.setTime(date);
		}
		// Year and month are set before day, so the day wheel already has the month's length; a
		// null date shows today.
		wvYear.setCurrentItem(c.get(Calendar.YEAR) - START_YEAR);
		wvMonth.setCurrentItem(c.get(Calendar.MONTH));
		wvDay.setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		super.showAtLocation(parent, gravity, x, y);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSubmit && timeSelectListener != null) {
			Calendar c = Calendar.getInstance();
			// clear() zeroes the time fields, so the picked date is midnight in the device's time
			// zone.
			c.clear();
			c.set(START_YEAR + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), wvDay.getCurrentItem() + 1);
			timeSelectListener.onTimeSelect(c.getTime());
		}
		dismiss();
	}
}
