/*
 * Keeps one Bluetooth LE link to a tracker: each request method becomes a short byte packet
 * written to the request characteristic, and replies arrive as notifications on the reply
 * characteristic, dispatched by their first byte to the one ActivityTrackerCallback. Connecting is
 * a chain of callbacks: connection starts service discovery, discovery enables notifications and
 * writes the configuration descriptor, and only that write reports connected true. Requests need
 * the chain finished, since write looks up the service on the stored gatt.
 */
package com.mivivio.spcfitsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;

/**
 * The Bluetooth LE link to the tracker: requests are written to one characteristic, and replies
 * come back as notifications of another, decoded by their command code.
 */
public class ActivityTracker
{
    public interface ActivityTrackerCallback
    {
        void endFindingDevicesCallback();
        /**
         * True once the notification descriptor write completes, false when the link reports
         * disconnected.
         */
        void connectedCallback(boolean value);

        void setTimeCallback();
        void getTimeCallback(Calendar date);

        void setPersonalInformationCallback(boolean value);
        /**
         * The first five values are the unsigned single bytes 1 to 5; imei is every later byte
         * read as ASCII.
         */
        void getPersonalInformationCallback(int sexo, int edad, int altura, int peso, int largoDePaso, String imei);

        void setTargetStepsCallback();
        void getTargetStepsCallback(int steps);

        void getCurrentActivityInformationCallback(int steps, int aerobicSteps, int calories, int distance, int activityTime);
        /**
         * A day's totals come in two packets told apart by byte 2: part 0 carries steps, aerobic
         * steps and calories, part 1 distance and activity time; date holds only year, month and
         * day.
         */
        void getTotalActivityData0Callback(byte day, Calendar date, int steps, int aerobicSteps, int calories);
        void getTotalActivityData1Callback(byte day, Calendar date, int distance, int activityTime);
        void getDetailActivityDataWithOutDataCallback();
        void getDetailActivityDataActivityDataCallback(int index, Calendar date, int steps, int aerobicSteps, int calories, int distance);
        void getDetailActivityDataSleepQualityCallback(int index, Calendar date, JSONArray sleepQuality);
        void realTimeMeterModeCallback(int steps, int aerobicSteps, int calories, int distance, int activityTime);
        void stopRealTimeMeterModeCallback(boolean value);

        void setTxDone();
    }

    private static final UUID SERVICE = UUID.fromString("7a3e0001-4c5d-4b8e-9f10-2b6c5d8e9a01");
    private static final UUID REQUEST = UUID.fromString("7a3e0002-4c5d-4b8e-9f10-2b6c5d8e9a01");
    private static final UUID REPLY = UUID.fromString("7a3e0003-4c5d-4b8e-9f10-2b6c5d8e9a01");
    /**
     * The standard client configuration descriptor, written to switch notifications on at the
     * device.
     */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long SCAN_PERIOD = 10000;

    private static ActivityTracker instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ActivityTrackerCallback callback;
    /**
     * Null until connectToDeviceGatt; after a disconnect it still points at the closed gatt until
     * the next connect replaces it.
     */
    private BluetoothGatt gatt;

    private ActivityTracker(Context context)
    {
        this.context = context;
    }

    public static synchronized ActivityTracker getInstance(Context context, ActivityTrackerCallback callback)
    {
        // Created once, from the application context so the singleton holds no shorter-lived
        // context; later calls keep that context and only swap the callback, so the last caller
        // gets every answer.
        if (instance == null) instance = new ActivityTracker(context.getApplicationContext());

        instance.callback = callback;
        return instance;
    }

    public void findDevices(BluetoothAdapter.LeScanCallback leScanCallback)
    {
        // Clearing first drops the timer of an earlier scan, so a restart gets a full SCAN_PERIOD
        // and the old timer cannot end the new scan.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> stopFindingDevices(leScanCallback), SCAN_PERIOD);

        BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
    }

    public void stopFindingDevices(BluetoothAdapter.LeScanCallback leScanCallback)
    {
        handler.removeCallbacksAndMessages(null);
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);

        callback.endFindingDevicesCallback();
    }

    public void connectToDeviceGatt(String address)
    {
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    public void disconnectFromDeviceGatt()
    {
        // Only asks to disconnect; closing and the false report happen when
        // onConnectionStateChange sees the disconnected state.
        if (gatt != null) gatt.disconnect();
    }

    public void setTime(Calendar date)
    {
        // Calendar months are 0-based, so one is added: 2026-03-01 12:30:45 goes out as {1, 26, 3,
        // 1, 12, 30, 45}.
        write(1, date.get(Calendar.YEAR) - 2000, date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
    }

    public void getTime() { write(65); }

    public void setPersonalInformation(byte sex, byte age, byte height, byte weight, byte stepLength)
    {
        // The bytes widen to int and write casts them back, so a height of 180 passed as the byte
        // -76 still goes out as 0xB4.
        write(2, sex, age, height, weight, stepLength);
    }

    public void getPersonalInformation() { write(66); }

    /**
     * Big-endian, with write keeping the low 8 bits of each shift: 70000 = 0x00011170 gives {11,
     * 0x00, 0x01, 0x11, 0x70}.
     */
    public void setTargetSteps(int steps) { write(11, steps >> 24, steps >> 16, steps >> 8, steps); }

    public void getTargetSteps() { write(75); }

    public void getCurrentActivityInformation() { write(72); }

    public void getTotalActivityData(byte day) { write(7, day); }

    public void getDetailActivityData(byte day) { write(67, day); }

    public void startRealTimeMeterMode() { write(9); }

    public void stopRealTimeMeterMode() { write(10); }

    /**
     * Each int is cut to its low byte by the cast. The write only starts here; nothing waits or
     * queues, and its end comes back through setTxDone. getService gives null before discovery, so
     * a finished connect is a precondition.
     */
    private void write(int... values)
    {
        byte[] packet = new byte[values.length];
        for (int i = 0; i < values.length; i++) packet[i] = (byte) values[i];

        BluetoothGattCharacteristic request = gatt.getService(SERVICE).getCharacteristic(REQUEST);
        request.setValue(packet);
        gatt.writeCharacteristic(request);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // close releases this gatt for good, so a later link needs a new
                // connectToDeviceGatt call.
                gatt.close();
                callback.connectedCallback(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            BluetoothGattCharacteristic reply = gatt.getService(SERVICE).getCharacteristic(REPLY);
            // Enabling notification locally only routes incoming values to this callback; the
            // descriptor write below is what asks the tracker to send them.
            gatt.setCharacteristicNotification(reply, true);

            BluetoothGattDescriptor descriptor = reply.getDescriptor(CLIENT_CONFIGURATION);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            callback.connectedCallback(true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            callback.setTxDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            received(characteristic.getValue());
        }
    };

    private void received(byte[] p)
    {
        switch (p[0])
        {
            case 1:
                callback.setTimeCallback();
                break;
            case 65:
                callback.getTimeCallback(date(p, 1, 6));
                break;
            case 2:
                callback.setPersonalInformationCallback(p[1] == 0);
                break;
            case 66:
                callback.getPersonalInformationCallback(n(p, 1, 1), n(p, 2, 1), n(p, 3, 1), n(p, 4, 1), n(p, 5, 1), new String(p, 6, p.length - 6, StandardCharsets.US_ASCII));
                break;
            case 11:
                callback.setTargetStepsCallback();
                break;
            case 75:
                callback.getTargetStepsCallback(n(p, 1, 4));
                break;
            case 72:
                // Offsets: steps 1-4, aerobic steps 5-8, calories 9-12, distance 13-16, activity
                // time 17-18, all big-endian; code 9 uses the same layout.
                callback.getCurrentActivityInformationCallback(n(p, 1, 4), n(p, 5, 4), n(p, 9, 4), n(p, 13, 4), n(p, 17, 2));
                break;
            case 7:
                if (p[2] == 0)
                    callback.getTotalActivityData0Callback(p[1], date(p, 3, 3), n(p, 6, 4), n(p, 10, 4), n(p, 14, 4));
                else
                    callback.getTotalActivityData1Callback(p[1], date(p, 3, 3), n(p, 6, 4), n(p, 10, 2));
                break;
            case 67:
                // Read through n because p[1] is a signed byte, and 0xFF would compare as -1.
                if (n(p, 1, 1) == 0xFF)
                {
                    callback.getDetailActivityDataWithOutDataCallback();
                }
                else if (p[2] == 0)
                {
                    callback.getDetailActivityDataActivityDataCallback(p[1], date(p, 3, 5), n(p, 8, 2), n(p, 10, 2), n(p, 12, 2), n(p, 14, 2));
                }
                else
                {
                    JSONArray sleepQuality = new JSONArray();
                    // Every byte from 8 to the end is one unsigned quality value, so the array
                    // length follows the packet length.
                    for (int i = 8; i < p.length; i++) sleepQuality.put(n(p, i, 1));
                    callback.getDetailActivityDataSleepQualityCallback(p[1], date(p, 3, 5), sleepQuality);
                }
                break;
            case 9:
                callback.realTimeMeterModeCallback(n(p, 1, 4), n(p, 5, 4), n(p, 9, 4), n(p, 13, 4), n(p, 17, 2));
                break;
            case 10:
                callback.stopRealTimeMeterModeCallback(p[1] == 0);
                break;
        }
    }

    /** An unsigned big-endian number of the given length. */
    private static int n(byte[] p, int from, int length)
    {
        int value = 0;
        // << and & both bind tighter than |, and the mask stops sign extension: bytes {0x00, 0x01,
        // 0x11, 0x70} give 70000. A 4-byte value with its top bit set comes out negative.
        for (int i = from; i < from + length; i++) value = value << 8 | p[i] & 0xFF;
        return value;
    }

    /** Year less 2000, month, day, hour, minute, second: as many of them as fields says. */
    private static Calendar date(byte[] p, int from, int fields)
    {
        int[] names = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        int[] shifts = {2000, -1, 0, 0, 0, 0};

        Calendar date = Calendar.getInstance();
        // Clearing drops the current time, so fields not read stay at their defaults: with 3
        // fields, bytes {26, 3, 1} give 2026-03-01 00:00:00 in the default time zone.
        date.clear();
        for (int i = 0; i < fields; i++) date.set(names[i], n(p, from + i, 1) + shifts[i]);
        return date;
    }
}
