/*
 * Interface through which date picker parts report year picks, register date listeners, read the
 * selected day and request vibration.
 */
package android.widget;

import java.util.Calendar;

import org.robolectric.internal.bytecode.InstrumentedInterface;

interface DatePickerController extends InstrumentedInterface {

    void onYearSelected(int year);

    void registerOnDateChangedListener(OnDateChangedListener listener);

    Calendar getSelectedDay();

    void tryVibrate();
}
