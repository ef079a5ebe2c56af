/*
 * Lets the user pick a repeating schedule with four NumberPickers: a month column, whose first two
 * entries mean weekly and monthly, then a day column whose labels change with that choice, then
 * hour and minute columns. Start values are stored by setInitialValues and pushed into the pickers
 * by setupWindow during onCreate, so they must be set before the first show().
 * toMonthCode/toMonthIndex and toDayValue/clampDayIndex translate between picker positions and
 * stored codes. The chosen values reach the listener whenever the dialog is dismissed.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import cn.myzm.marshmallow_home.R;

import java.util.Calendar;

public class CronTimePickerDialog extends Dialog {

    /**
     * Negative month codes select repeat modes: -2 repeats weekly and makes the day column list
     * weekdays, -1 repeats monthly with a 31-day column; real months use Calendar's 0-based
     * numbering.
     */
    public static final int WEEK_PER_WEEK = -2;
    public static final int WEEK_PER_MONTH = -1;
    /**
     * Day value for every day; it sits at day picker position 0 in both weekly and month modes.
     */
    public static final int DAY_PER_DAY = -1;

    public interface OnTimeSetListener {
        void onTimeSet(int month, int day, int hour, int minute);
    }

    /**
     * Start values only: setupWindow reads these once, and later picker moves are read from the
     * pickers, not written back here.
     */
    public int month; // WEEK_PER_WEEK, WEEK_PER_MONTH, [0~11]
    public int day; // DAY_PER_DAY, [1~31] or weekday [0~6]
    public int hour;// [0~23]
    public int minute;// [0~59]

    /**
     * Rebuilds the day column for the new month while keeping the chosen day: the old position is
     * decoded with the old month code and re-encoded for the new one. Example: March position 31
     * is day 31, which clampDayIndex cuts to 30 for April; weekly position 3 is weekday value 2,
     * which becomes day 2 in a month.
     */
    private void onMonthChanged(NumberPicker picker, int oldVal, int newVal) {
        setupDayPicker(toMonthCode(newVal), toDayValue(toMonthCode(oldVal), dayPicker.getValue()));
    }

    public NumberPicker monthPicker;
    public NumberPicker dayPicker;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;

    public CronTimePickerDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cron_time_picker);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // onCreate runs inside the first show(), so this is where the stored start values reach
        // the pickers.
        setupWindow();
    }

    public final void setupWindow() {
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.bottom_pop_anim);
        // The month must be set up before the day column, because the day column's length depends
        // on the month code.
        setupMonthPicker(month);
        setupDayPicker(month, day);
        setupHourPicker(hour);
        setupMinutePicker(minute);
    }

    /**
     * Hour formatter, so 7 is shown as 07.
     */
    public static String formatTwoDigits(int i) {
        return String.format("%02d", i);
    }

    public static String padTwoDigits(int i) {
        return String.format("%02d", i);
    }

    public final void setupMonthPicker(int defaultMonth) {
        // Fourteen labels: position 0 weekly, 1 monthly, 2..13 the months 1..12, matching
        // toMonthCode.
        String[] cellValueList = new String[14];

        cellValueList[0] = getContext().getString(R.string.trigger_choice_per_week);
        cellValueList[1] = getContext().getString(R.string.trigger_choice_per_month);
        for (int i = 0; i < 12; i++) {
            cellValueList[i + 2] = getContext().getString(R.string.trigger_choice_month, i + 1);
        }

        monthPicker = (NumberPicker) this.findViewById(R.id.month);
        // Labels are cleared before the range is set, so the picker never indexes a labels array
        // sized for another range.
        monthPicker.setDisplayedValues(null);
        monthPicker.setMaxValue(13);
        monthPicker.setDisplayedValues(cellValueList);
        monthPicker.setValue(toMonthIndex(defaultMonth));
        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onMonthChanged(picker, oldVal, newVal));
    }

    public final void setupDayPicker(int month, int dayValue) {
        // One extra slot holds the every-day entry at position 0: weekly gives 8 entries, February
        // 30, April 31, other months and monthly mode 32.
        int maxDay = daysInMonth(month);
        String[] cellValueList = new String[maxDay + 1];

        if (month == WEEK_PER_WEEK) {
            String[] weeks = getContext().getResources().getStringArray(R.array.weekday);
            cellValueList[0] = getContext().getString(R.string.trigger_choice_per_day);
            for (int i = 0; i < weeks.length; i++) {
                cellValueList[i + 1] = weeks[i];
            }
        } else {
            cellValueList[0] = getContext().getString(R.string.trigger_choice_per_day);
            for (int i = 1; i < cellValueList.length; i++) {
                cellValueList[i] = getContext().getString(R.string.trigger_choice_day, i);
            }
        }

        dayPicker = (NumberPicker) this.findViewById(R.id.day);
        // Cleared first because the new range can outgrow the old labels, e.g. going from 8
        // weekday entries to 32.
        dayPicker.setDisplayedValues(null);
        dayPicker.setMaxValue(cellValueList.length - 1);
        dayPicker.setMinValue(0);
        dayPicker.setDisplayedValues(cellValueList);

        // Turns the stored day value into a position; out-of-range values fall back to position 0
        // or the month's last day.
        dayValue = clampDayIndex(month, dayValue);
        if (dayValue != dayPicker.getValue()) {
            dayPicker.setValue(dayValue);
        }
    }

    public final void setupHourPicker(int defaultHour) {
        // 小时在[0~23]
        hourPicker = (NumberPicker) this.findViewById(R.id.hour);
        hourPicker.setFormatter(value -> formatTwoDigits(value));
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);

        // 值在范围中
        if (defaultHour < 0 || defaultHour > 23) {
            // An out-of-range start hour such as 24 or -1 becomes 0 instead of being rejected.
            defaultHour = 0;
        }
        if (defaultHour != hourPicker.getValue()) {
            hourPicker.setValue(defaultHour);
        }
    }

    /**
     * 调整minute取值范围, 自动修正不合法的时刻值
     */
    public final void setupMinutePicker(int defaultMinute) {
        // 分钟在[0~59]
        minutePicker = (NumberPicker) this.findViewById(R.id.minute);
        minutePicker.setFormatter(value -> padTwoDigits(value));
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        // 值在范围中
        if (defaultMinute < 0 || defaultMinute > 59) {
            // Out-of-range minutes likewise become 0.
            defaultMinute = 0;
        }
        if (defaultMinute != minutePicker.getValue()) {
            minutePicker.setValue(defaultMinute);
        }
    }

    @Override
    public void dismiss() {
        // Routing dismiss here means closing by back key or outside touch, which end in dismiss(),
        // also delivers the selection.
        submitAndDismiss();
    }

    public final void submitAndDismiss() {
        if (timeSetListener != null) {
            // Day positions are decoded with the month code, so weekly position 1 gives weekday 0
            // while monthly position 1 gives day 1.
            int month = toMonthCode(monthPicker.getValue());
            int day = toDayValue(month, dayPicker.getValue());
            int hour = hourPicker.getValue();
            int minute = minutePicker.getValue();
            timeSetListener.onTimeSet(month, day, hour, minute);
        }
        // super.dismiss() is used because dismiss() would re-enter this method.
        super.dismiss();
    }

    /**
     * Only stores values; they reach the pickers when onCreate runs, so calling this after the
     * first show() does not move them.
     */
    public CronTimePickerDialog setInitialValues(int month, int day, int hour, int minute) {
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        return this;
    }

    public OnTimeSetListener timeSetListener = null;

    public CronTimePickerDialog setOnTimeSetListener(OnTimeSetListener onTimeSetListener) {
        this.timeSetListener = onTimeSetListener;
        return this;
    }

    /**
     * Uses Calendar's 0-based constants, so code 1 is February, which always gets 29; weekly gets
     * 7, and the monthly code -1 falls through to 31.
     */
    public final int daysInMonth(int month) {
        if (month == WEEK_PER_WEEK) return 7;
        if (month == Calendar.FEBRUARY) return 29;
        if (month == Calendar.APRIL
                || month == Calendar.JUNE
                || month == Calendar.SEPTEMBER
                || month == Calendar.NOVEMBER) {
            return 30;
        }
        return 31;
    }

    /**
     * Example: position 5 maps to code 3, April; positions outside 0..13 fall back to January.
     */
    public final int toMonthCode(int monthIndex) {
        if (monthIndex == 0) return WEEK_PER_WEEK;
        else if (monthIndex == 1) return WEEK_PER_MONTH;
        else if (monthIndex < 14) return monthIndex - 2;
        else return 0; // january
    }

    /**
     * Inverse of toMonthCode; codes outside -2..11 map to position 0, the weekly mode.
     */
    public final int toMonthIndex(int month) {
        if (month == WEEK_PER_WEEK) return 0;
        else if (month == WEEK_PER_MONTH) return 1;
        else if (month >= 0 && month <= 11) return month + 2;
        else return 0;
    }

    /**
     * Weekly positions 1..7 become weekday values 0..6 and others 0; in month mode a position past
     * maxDay becomes 1. Position 0 is every day in both.
     */
    public final int toDayValue(int month, int index) {
        if (month == WEEK_PER_WEEK) {
            if (index == 0) return DAY_PER_DAY;
            else if (index < 1 || index > 7) return 0;
            return index - 1;
        } else {
            int maxDay = daysInMonth(month);
            if (index == 0) return DAY_PER_DAY;
            if (index < 1 || index > maxDay) index = 1;
            return index;
        }
    }

    /**
     * Inverse of toDayValue. In month mode a day past the end clamps to the last day (31 in June
     * gives 30); zero and negatives other than DAY_PER_DAY go to position 0. Weekly values outside
     * 0..6 also go to 0.
     */
    public final int clampDayIndex(int month, int dayValue) {
        if (month == WEEK_PER_WEEK) {
            if (dayValue == DAY_PER_DAY) return 0;
            else if (dayValue < 0 || dayValue > 6) return 0;
            return dayValue + 1;
        } else {
            int maxDay = daysInMonth(month);
            if (dayValue == DAY_PER_DAY) return 0;
            if (dayValue >= 1 && dayValue <= maxDay) return dayValue;
            if (dayValue > maxDay) return maxDay;
            return 0;
        }
    }

}
