/*
 * Turns an EditText into a date picker: a tap opens a DatePickerDialog on the last picked day, and
 * the chosen day is written to the field in the locale's medium date format. When the host context
 * is exactly SettingsActivity, the choice also becomes the stored restriction date, after average
 * costs are recalculated up to today.
 */
package com.rallerel.vadim.sales_system;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class DateFieldHandler extends Date implements View.OnClickListener, DatePickerDialog.OnDateSetListener{

	private final EditText dateField;
	private final Context context;
	private SharedPreferences prefs;
	/**
	 * Starts at the current moment and keeps each picked day, so the dialog reopens on it.
	 */
	private final Calendar calendar;

	DateFieldHandler(EditText dateField, Context context) {
		this.dateField = dateField;
		this.dateField.setOnClickListener(this);
		this.context = context;
		this.calendar = Calendar.getInstance();
	}

	/**
	 * The only constructor that sets prefs, which saveRestrictionDate writes to.
	 */
	DateFieldHandler(EditText dateField, Context context, SharedPreferences prefs) {
		this.dateField = dateField;
		this.dateField.setOnClickListener(this);
		this.context = context;
		this.prefs = prefs;
		this.calendar = Calendar.getInstance();
	}

	private void saveRestrictionDate(String date){
		final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,Locale.getDefault());
		AvgCostDatabase costDatabase = new AvgCostDatabase(context);
		try {
			// Costs are recalculated from the epoch to today whatever day was picked, and today
			// becomes the actuality date, all before the preference is written.
			String newRestrictionDate = dateFormat.format(new Date());
			costDatabase.recalculateAvgCost(dateFormat.format(new Date(0)), newRestrictionDate, true);
			costDatabase.setActualityDate(newRestrictionDate);
			SharedPreferences.Editor editor = prefs.edit();
			// Parsing the formatted text back drops the time of day the calendar still carries,
			// giving local midnight of the chosen day; a parse failure is only printed and leaves
			// the preference unchanged, though the recalculation above has already run.
			Date dateToLong = dateFormat.parse(date);
			// Stores the last millisecond of the chosen day: one millisecond before the next day's
			// local midnight, so a day of 23 or 25 hours ends right as well.
			Calendar nextDay = Calendar.getInstance();
			nextDay.setTime(dateToLong);
			nextDay.add(Calendar.DAY_OF_MONTH, 1);
			long restrictionDate = nextDay.getTimeInMillis() - 1;
			editor.putLong("restriction_date", restrictionDate);
			editor.apply();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		DatePickerDialog datePickerDialog = new DatePickerDialog(context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,Locale.getDefault());
		String date = dateFormat.format(calendar.getTime());
		dateField.setText(date);
		// An exact class match, so a subclass of SettingsActivity does not save the restriction
		// date.
		if (context.getClass() == SettingsActivity.class) {
			saveRestrictionDate(date);
		}
	}
}
