/*
 * Writes each manager callback down as one line in answers, its tag followed by its values joined
 * by spaces, which the tests compare and the example prints; callers clear the list themselves.
 */
package com.mivivio.spcfitsdk;

import android.bluetooth.BluetoothDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;

/** A manager callback that writes down each answer as one line. */
public class Recorder implements ActivityTrackerManager.ActivityTrackerManagerCallback
{
    public final List<String> answers = new ArrayList<>();

    private void add(Object... values)
    {
        StringBuilder line = new StringBuilder();
        // No space goes before the first value; StringBuilder writes a null value as "null", which
        // gives lines such as "detail null null null".
        for (Object value : values) line.append(line.length() == 0 ? "" : " ").append(value);
        answers.add(line.toString());
    }

    private static String format(Calendar date, String pattern)
    {
        // SimpleDateFormat uses the default time zone, as Calendar.getInstance does; a null date
        // stays null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date.getTime());
    }

    /**
     * Sorting the keys makes the line independent of the order devices were found in.
     */
    public void findDevicesCallback(HashMap<String, BluetoothDevice> map) { add("found", map == null ? null : new TreeSet<>(map.keySet())); }
    public void connectedCallback(boolean value) { add("connected", value); }
    public void getTimeCallback(Calendar time) { add("time", format(time, "yyyy-MM-dd HH:mm:ss")); }
    public void setTimeCallback() { add("time set"); }
    /**
     * sexo is a boolean here and prints as true or false.
     */
    public void getPersonalInformationCallback(boolean sexo, int edad, int altura, int peso, int largoPaso, String imei) { add("personal", sexo, edad, altura, peso, largoPaso, imei); }
    public void setPersonalInformationCallback() { add("personal set"); }
    public void getTargetStepsCallback(int steps) { add("target", steps); }
    public void setTargetStepsCallback() { add("target set"); }
    public void getCurrentActivityInformationCallback(int steps, int aerobicSteps, int calories, int distance, int activityTime) { add("current", steps, aerobicSteps, calories, distance, activityTime); }
    public void getTotalActivityData(byte dayIndex, Calendar date, int steps, int aerobicSteps, int calories, int distance, int activityTime) { add("total", dayIndex, format(date, "yyyy-MM-dd"), steps, aerobicSteps, calories, distance, activityTime); }
    public void getDetailActivityData(Calendar date, JSONArray activities, JSONArray sleepData) { add("detail", format(date, "yyyy-MM-dd"), activities, sleepData); }
    public void realTimeMeterModeCallback(int steps, int aerobicSteps, int calories, int distance, int activityTime) { add("real time", steps, aerobicSteps, calories, distance, activityTime); }
}
