/*
 * Serializes commands to a Bluetooth activity tracker and relays its replies to one app callback.
 * Each public request method wraps a command code, a priority and parameters in an Action and
 * hands it to the inner queue. The queue runs one action at a time, and only while connected. The
 * tracker's callback forwards each reply to the app and reports receipt through rxDone, while
 * setTxDone reports the send through txDone. Once both are reported, the queue clears the action
 * and schedules the next one after 100 ms. Scanning fills a name-keyed device map that
 * connectToDeviceAddress uses.
 */
package com.mivivio.spcfitsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTrackerManager
{
    /**
     * Holds pending actions plus the single in-flight one in action; rx and tx record whether that
     * action's reply and its send have finished.
     */
    private class ActivityTrackerQueue
    {
        /**
         * Priority values handed to Action; queue order comes from Action's own comparison, with
         * FIFOEntry breaking ties by arrival.
         */
        private final static int HIGH_PRIORITY = 0;
        private final static int LOW_PRIORITY = 1;
        private final PriorityBlockingQueue<FIFOEntry<Action>> queue;
        private boolean rx, tx;
        private Action action;
        /**
         * Message code the handler answers by calling next().
         */
        public static final int NEXT = 10001;

        public ActivityTrackerQueue()
        {
            queue = new PriorityBlockingQueue<>();
        }

        public void add(Action action)
        {
            // put never blocks on an unbounded PriorityBlockingQueue; next() then starts the
            // action at once if the link is up and nothing is in flight, otherwise it waits.
            queue.put(new FIFOEntry<Action>(action));

            next();
        }

        public void next()
        {
            // The action == null test keeps one command on the wire at a time; while disconnected,
            // actions pile up until connectedCallback calls next().
            if (deviceConnected && queue.size() != 0 && action == null)
            {
                // poll removes the head, the entry that compares lowest.
                action = queue.poll().getEntry();
                execute();
            }
        }

        /**
         * True while an action is in flight or waiting.
         */
        public boolean hasNext()
        {
            if (action != null) return true;

            if (queue.size() != 0) return true;

            return false;
        }

        /**
         * Runs the held action again; does nothing when no action is held or the link is down.
         */
        public void tryAgain()
        {
            if (deviceConnected && action != null)
                execute();
        }

        /**
         * rxDone and txDone may come in either order: whichever arrives second clears both flags
         * and advances, so a reply that lands before the send is confirmed still completes the
         * action.
         */
        public void rxDone()
        {
            rx = true;

            if (rx && tx)
            {
                rx = false;
                tx = false;

                stopAndNext();
            }
        }

        public void txDone()
        {
            tx = true;

            if (rx && tx)
            {
                rx = false;
                tx = false;

                stopAndNext();
            }
        }

        /**
         * Clearing action is what lets next() take the following entry; the 100 ms wait goes
         * through queueHandler rather than a direct call.
         */
        public void stopAndNext()
        {
            action = null;

            queueHandler.sendEmptyMessageDelayed(NEXT, 100);
        }

        /**
         * A command code with no case below sends nothing.
         */
        private void execute()
        {
            // Dispatch the queued action by its tracker command code
            switch (action.getCMD())
            {
                case 1:
                    activityTracker.setTime((Calendar) action.getParams()[0]);
                    break;
                case 2:
                    // Parameters come back as Objects, so each boxed Integer is unboxed to int and
                    // then narrowed to byte; only the low eight bits reach the tracker, e.g. a
                    // height of 180 is sent as byte -76 (0xB4).
                    activityTracker.setPersonalInformation((byte) (int) action.getParams()[0], (byte) (int) action.getParams()[1], (byte) (int) action.getParams()[2], (byte) (int) action.getParams()[3], (byte) (int) action.getParams()[4]);
                    break;
                case 11:
                    activityTracker.setTargetSteps((int) action.getParams()[0]);
                    break;
                case 7:
                    activityTracker.getTotalActivityData((byte) (int) action.getParams()[0]);
                    break;
                case 67:
                    activityTracker.getDetailActivityData((byte) (int) action.getParams()[0]);
                    break;

                case 66:
                    activityTracker.getPersonalInformation();
                    break;
                case 65:
                    activityTracker.getTime();
                    break;
                case 72:
                    activityTracker.getCurrentActivityInformation();
                    break;
                case 75:
                    activityTracker.getTargetSteps();
                    break;
                case 9:
                    activityTracker.startRealTimeMeterMode();
                    break;
                case 10:
                    activityTracker.stopRealTimeMeterMode();
                    break;
            }
        }

        /**
         * Runs next() when the delayed NEXT message is delivered.
         */
        private Handler queueHandler = new Handler()
        {
            public synchronized void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case NEXT:
                        Log.d(CLASS, "*** NEXT ***");

                        next();
                        break;
                }
            }
        };
    }

    /**
     * App-side receiver; most tracker replies are forwarded here before the queue is told the
     * reply arrived.
     */
    public interface ActivityTrackerManagerCallback
    {
        void findDevicesCallback(HashMap<String, BluetoothDevice> map);
        void connectedCallback(boolean value);

        void getTimeCallback(Calendar time);
        void setTimeCallback();

        void getPersonalInformationCallback(boolean sexo, int edad, int altura, int peso, int largoPaso, String imei);
        void setPersonalInformationCallback();

        void getTargetStepsCallback(int steps);
        void setTargetStepsCallback();

        void getCurrentActivityInformationCallback(int steps, int aerobicSteps, int calories, int distance, int activityTime);
        void getTotalActivityData(byte dayIndex, Calendar date, int steps, int aerobicSteps, int calories, int distance, int activityTime);
        void getDetailActivityData(Calendar date, JSONArray activities, JSONArray sleepData);
        void realTimeMeterModeCallback(int steps, int aerobicSteps, int calories, int distance, int activityTime);
    }

    public ActivityTrackerManagerCallback activityTrackerManagerCallback;

    private static final String CLASS = "Activity Tracker Manager";

    private ActivityTrackerQueue activityTrackerQueue;

    private ActivityTracker activityTracker;
    /**
     * Filled by fillDeviceList's scan and keyed by advertised name; null until that method first
     * runs.
     */
    HashMap<String, BluetoothDevice> map;

    /**
     * Set only by connectedCallback; gates next() and tryAgain().
     */
    private boolean deviceConnected;

    public ActivityTrackerManager(Context context, ActivityTrackerManagerCallback callback)
    {
        activityTrackerManagerCallback = callback;
        // Replies come back through this anonymous callback, which forwards each one and marks the
        // receive side of the current action done.
        activityTracker = ActivityTracker.getInstance(context, new ActivityTracker.ActivityTrackerCallback()
        {
            @Override
            public void endFindingDevicesCallback() {
                activityTrackerManagerCallback.findDevicesCallback(map);
            }

            @Override
            public void connectedCallback(boolean value) {
                // Must be set before tryAgain and next, which both check it; on a disconnect
                // neither does anything.
                deviceConnected = value;
                // Connecting resends the action that a lost link cut off, or starts the queued ones.
                activityTrackerQueue.tryAgain();
                activityTrackerQueue.next();
                activityTrackerManagerCallback.connectedCallback(value);
            }

            @Override
            public void setTimeCallback() {
                activityTrackerManagerCallback.setTimeCallback();
                activityTrackerQueue.rxDone();
            }

            @Override
            public void getTimeCallback(Calendar date) {
                activityTrackerManagerCallback.getTimeCallback(date);
                activityTrackerQueue.rxDone();
            }

            @Override
            public void setPersonalInformationCallback(boolean value) {
                activityTrackerManagerCallback.setPersonalInformationCallback();
                activityTrackerQueue.rxDone();
            }

            @Override
            public void getPersonalInformationCallback(int sexo, int edad, int altura, int peso, int largoDePaso, String imei) {
                // The tracker reports sex as an int; 1 maps to true and any other value to false,
                // mirroring the 1/0 that setPersonalInformation sends.
                activityTrackerManagerCallback.getPersonalInformationCallback(sexo == 1, edad, altura, peso, largoDePaso, imei);
                activityTrackerQueue.rxDone();
            }

            @Override
            public void setTargetStepsCallback() {
                activityTrackerManagerCallback.setTargetStepsCallback();
                activityTrackerQueue.rxDone();
            }

            @Override
            public void getTargetStepsCallback(int steps) {
                activityTrackerManagerCallback.getTargetStepsCallback(steps);
                activityTrackerQueue.rxDone();
            }

            @Override
            public void getCurrentActivityInformationCallback(int steps, int aerobicSteps, int calories, int distance, int activityTime) {
                activityTrackerManagerCallback.getCurrentActivityInformationCallback(steps, aerobicSteps, calories, distance, activityTime);
                activityTrackerQueue.rxDone();
            }

            // Hold the first half of a total-activity reply until the second half arrives, so part
            // 0 must come before part 1.
            int steps, aerobicSteps, calories;

            @Override
            public void getTotalActivityData0Callback(byte day, Calendar date, int steps, int aerobicSteps, int calories) {
                this.steps = steps;
                this.aerobicSteps = aerobicSteps;
                this.calories = calories;
            }

            @Override
            public void getTotalActivityData1Callback(byte day, Calendar date, int distance, int activityTime) {
                // Combines the stored part-0 values with this packet's distance and time; only
                // this half completes the action.
                activityTrackerManagerCallback.getTotalActivityData(day, date, steps, aerobicSteps, calories, distance, activityTime);
                activityTrackerQueue.rxDone();
            }

            // Accumulate one detail-data reply across many packets; set back to null after each
            // completed reply so the next request starts with fresh arrays.
            JSONArray activityDetail, sleepQualityDetail;

            @Override
            public void getDetailActivityDataWithOutDataCallback() {
                // With no detail data the caller gets three nulls, and the action is complete.
                activityTrackerManagerCallback.getDetailActivityData(null, null, null);
                activityTrackerQueue.rxDone();
            }

            @Override
            public void getDetailActivityDataActivityDataCallback(int index, Calendar date, int steps, int aerobicSteps, int calories, int distance) {
                try
                {
                    // Both arrays are created together on the first packet of a reply.
                    if (activityDetail == null)
                    {
                        activityDetail = new JSONArray();
                        sleepQualityDetail = new JSONArray();
                    }

                    Log.d(CLASS, steps + " ");

                    // Slots with no steps, no calories and no distance are dropped; a packet of 0,
                    // 0, 0 adds nothing, but 12 steps with 0 calories and 0 distance is kept.
                    if (steps != 0 || calories != 0 || distance != 0)
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        JSONObject object = new JSONObject();
                        object.put("date", sdf.format(date.getTime()));
                        object.put("steps", steps);
                        object.put("aerobicSteps", aerobicSteps);
                        object.put("calories", calories);
                        object.put("distance", distance);

                        activityDetail.put(object);
                    }

                    // An index of 95 ends the reply: the date passed is that of this last packet,
                    // and both accumulators are cleared before the queue advances.
                    if (index == 95)
                    {
                        activityTrackerManagerCallback.getDetailActivityData(date, activityDetail, sleepQualityDetail);
                        activityDetail = null;
                        sleepQualityDetail = null;
                        activityTrackerQueue.rxDone();
                    }
                }
                catch (JSONException e)
                {

                }
            }

            @Override
            public void getDetailActivityDataSleepQualityCallback(int index, Calendar date, JSONArray sleepQuality) {
                if (sleepQualityDetail == null)
                {
                    activityDetail = new JSONArray();
                    sleepQualityDetail = new JSONArray();
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                // Builds a new array holding the earlier sleep entries and then this packet's, so
                // packets append in arrival order; 3 stored plus 2 new gives 5.
                JSONArray array = new JSONArray();

                try
                {
                    for (int i = 0; i < sleepQualityDetail.length(); i++)
                        array.put(sleepQualityDetail.get(i));

                    for (int i = 0; i < sleepQuality.length(); i++)
                        array.put(sleepQuality.get(i));
                }
                catch (JSONException e) {}

                sleepQualityDetail = array;

                if (index == 95)
                {
                    activityTrackerManagerCallback.getDetailActivityData(date, activityDetail, sleepQualityDetail);
                    activityDetail = null;
                    sleepQualityDetail = null;
                    activityTrackerQueue.rxDone();
                }
            }

            @Override
            public void realTimeMeterModeCallback(int steps, int aerobicSteps, int calories, int distance, int activityTime) {
                activityTrackerManagerCallback.realTimeMeterModeCallback(steps, aerobicSteps, calories, distance, activityTime);
                // Only the first packet answers the start command; later ones stream on.
                if (activityTrackerQueue.action != null && activityTrackerQueue.action.getCMD() == 9)
                    activityTrackerQueue.rxDone();
            }

            @Override
            public void stopRealTimeMeterModeCallback(boolean value) {
                // Nothing is forwarded to the app; this reply only completes the stop action.
                activityTrackerQueue.rxDone();
            }

            @Override
            public void setTxDone() {
                // Send side of the current action; completion also needs rxDone.
                activityTrackerQueue.txDone();
            }
        });
        activityTrackerQueue = new ActivityTrackerQueue();
    }

    public void fillDeviceList()
    {
        // A fresh map drops devices from any earlier scan; the scan callback below fills it.
        map = new HashMap<>();

        activityTracker.findDevices(fillDeviceListCallback);
    }

    public void stopFillingDeviceList()
    {
        activityTracker.stopFindingDevices(fillDeviceListCallback);
    }

    private BluetoothAdapter.LeScanCallback fillDeviceListCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceSerialNumber = device.getName();

            // Devices that advertise no name are ignored.
            if (deviceSerialNumber != null && deviceSerialNumber.length() > 0)
            {
                // find() accepts a name that contains twelve uppercase letters, digits or spaces
                // followed by the fixed digit suffix; matches are stored by name, so two devices
                // with the same name keep only the last one seen.
                Pattern patron = Pattern.compile("[A-Z 0-9]{12}+8380671");
                Matcher matcher = patron.matcher(deviceSerialNumber);
                if (matcher.find()) {
                    map.put(device.getName(), device);
                }
            }
        }
    };

    /**
     * The argument is a map key, which is a device name, not a MAC address; a device not found since
     * the last fillDeviceList() is reported as not connected.
     */
    public void connectToDeviceAddress(String address)
    {
        // With no tracker, nothing happens and no callback fires.
        if (activityTracker != null) {
            if (map != null && map.containsKey(address))
                activityTracker.connectToDeviceGatt(map.get(address).getAddress());
            else
                activityTrackerManagerCallback.connectedCallback(false);
        }
    }

    public void disconnect(){
        activityTracker.disconnectFromDeviceGatt();
    }

    /**
     * Unlike fillDeviceList, results go straight to the caller's scan callback and the name map is
     * left untouched.
     */
    public void findDevices(BluetoothAdapter.LeScanCallback leScanCallback)
    {
        activityTracker.findDevices(leScanCallback);
    }

    public void stopFindingDevices(BluetoothAdapter.LeScanCallback leScanCallback)
    {
        activityTracker.stopFindingDevices(leScanCallback);
    }

    public void getTime()
    {
        // Queued at low priority; the reply arrives through getTimeCallback.
        activityTrackerQueue.add(new Action((byte) 65, ActivityTrackerQueue.LOW_PRIORITY));
    }

    public void setTime(Calendar calendar)
    {
        Object[] params = {calendar};

        activityTrackerQueue.add(new Action((byte) 1, ActivityTrackerQueue.HIGH_PRIORITY, params));
    }

    public void getPersonalInformation()
    {
        activityTrackerQueue.add(new Action((byte) 66, ActivityTrackerQueue.LOW_PRIORITY));
    }

    public void setPersonalInformation(boolean gender, int age, int height, int weight, int stepLength)
    {
        // The boolean travels as 1 or 0, matching how getPersonalInformationCallback reads it
        // back.
        int sex = (gender) ? 1 : 0;

        Object[] params = { sex, age, height, weight, stepLength };

        activityTrackerQueue.add(new Action((byte) 2, ActivityTrackerQueue.HIGH_PRIORITY, params));
    }

    public void getTargetSteps()
    {
        activityTrackerQueue.add(new Action((byte) 75, ActivityTrackerQueue.LOW_PRIORITY));
    }

    public void setTargetSteps(int steps)
    {
        Object[] params = { steps };

        activityTrackerQueue.add(new Action((byte) 11, ActivityTrackerQueue.HIGH_PRIORITY, params));
    }

    public void getCurrentActivityInformation()
    {
        activityTrackerQueue.add(new Action((byte) 72, ActivityTrackerQueue.HIGH_PRIORITY));
    }

    /**
     * index is narrowed to a byte when the action executes, so only values from -128 to 127
     * survive unchanged.
     */
    public void getTotalActivityData(int index)
    {
        Object[] params = { index };

        activityTrackerQueue.add(new Action((byte) 7, ActivityTrackerQueue.LOW_PRIORITY, params));
    }

    /**
     * The reply is gathered packet by packet and delivered once, through getDetailActivityData.
     */
    public void getDetailActivityData(int index)
    {
        Object[] params = { index };

        activityTrackerQueue.add(new Action((byte) 67, ActivityTrackerQueue.HIGH_PRIORITY, params));
    }

    public void startRealTimeMeterMode()
    {
        // The action completes on the first real-time packet; later packets still reach the app's
        // realTimeMeterModeCallback.
        activityTrackerQueue.add(new Action((byte) 9, ActivityTrackerQueue.HIGH_PRIORITY));
    }

    public void stopRealTimeMeterMode()
    {
        activityTrackerQueue.add(new Action((byte) 10, ActivityTrackerQueue.HIGH_PRIORITY));
    }
}
