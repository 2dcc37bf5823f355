/*
 * Plays the tracker's side on Robolectric's Bluetooth shadows: it intercepts GATT connections to
 * its address, offers the request and reply characteristics, and wraps the client's callback to
 * learn when a link opens or closes. Each written request is answered from its own clock offset,
 * personal values, target and per-day tables of 96 slots, with reply packets built by the chained
 * n, date and counts helpers and handed to the client by send. While real-time mode is on, each
 * record for day 0 pushes fresh counts.
 */
package com.mivivio.spcfitsdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the tracker device, on Robolectric's Bluetooth shadows: it answers each request
 * of the tracker protocol from its own state, a moment after the write.
 */
public class StandInTracker
{
    private static final UUID SERVICE = UUID.fromString("7a3e0001-4c5d-4b8e-9f10-2b6c5d8e9a01");
    private static final UUID REQUEST = UUID.fromString("7a3e0002-4c5d-4b8e-9f10-2b6c5d8e9a01");
    private static final UUID REPLY = UUID.fromString("7a3e0003-4c5d-4b8e-9f10-2b6c5d8e9a01");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String id;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream packet = new ByteArrayOutputStream();

    private long clockOffset;
    private final int[] personalInformation = new int[5];
    private int targetSteps;
    /** For each day index, 96 slots: {steps, aerobic steps, calories, distance}. */
    private final Map<Integer, int[][]> activity = new HashMap<>();
    /** For each day index, 96 slots of sleep quality values. */
    private final Map<Integer, int[][]> sleep = new HashMap<>();
    private boolean realTime;

    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic reply;

    public StandInTracker(String name, String address, String id)
    {
        this.id = id;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Hands this device to every running LE scan. */
    public void advertise()
    {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            scan.onLeScan(device, -60, new byte[0]);
    }

    public void record(int day, int slot, int steps, int aerobicSteps, int calories, int distance)
    {
        activity.computeIfAbsent(day, d -> new int[96][])[slot] = new int[] {steps, aerobicSteps, calories, distance};

        if (day == 0 && realTime) n(1, 9).counts(0).send();
    }

    public void recordSleep(int day, int slot, int... quality)
    {
        sleep.computeIfAbsent(day, d -> new int[96][])[slot] = quality;
    }

    private void accept(BluetoothGatt newGatt)
    {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(REQUEST, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic replies = new BluetoothGattCharacteristic(REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        replies.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(replies);

        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(replies);

        BluetoothGattCallback newClient = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    StandInTracker.this.gatt = gatt;
                    client = newClient;
                    reply = replies;
                }
                else
                {
                    client = null;
                    realTime = false;
                }
                newClient.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                newClient.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                newClient.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                newClient.onCharacteristicWrite(gatt, characteristic, status);
                byte[] request = characteristic.getValue();
                handler.post(() -> answer(request));
            }
        });
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void answer(byte[] request)
    {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + clockOffset);

        switch (request[0])
        {
            case 1:
                Calendar set = Calendar.getInstance();
                set.clear();
                set.set(2000 + request[1], request[2] - 1, request[3], request[4], request[5], request[6]);
                clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
                n(1, 1, 0).send();
                break;
            case 65:
                n(1, 65).date(now, 6).send();
                break;
            case 2:
                for (int i = 0; i < 5; i++) personalInformation[i] = request[1 + i] & 0xFF;
                n(1, 2, 0).send();
                break;
            case 66:
                n(1, 66).n(1, personalInformation).n(1, id.chars().limit(14).toArray()).send();
                break;
            case 11:
                targetSteps = ByteBuffer.wrap(request, 1, 4).getInt();
                n(1, 11, 0).send();
                break;
            case 75:
                n(1, 75).n(4, targetSteps).send();
                break;
            case 72:
                n(1, 72).counts(0).send();
                break;
            case 7:
                int day = request[1];
                Calendar date = day(now, day, 0);
                int[] totals = totals(day);
                n(1, 7, day, 0).date(date, 3).n(4, totals[0], totals[1], totals[2]).send();
                n(1, 7, day, 1).date(date, 3).n(4, totals[3]).n(2, totals[4]).send();
                break;
            case 67:
                day = request[1];
                if (!activity.containsKey(day) && !sleep.containsKey(day))
                {
                    n(1, 67, 0xFF).send();
                    break;
                }
                int[][] qualities = sleep.getOrDefault(day, new int[96][]), slots = activity.getOrDefault(day, new int[96][]);
                for (int slot = 0; slot < 96; slot++)
                {
                    int[] quality = qualities[slot], counts = slots[slot];
                    n(1, 67, slot, quality == null ? 0 : 1).date(day(now, day, slot), 5);
                    if (quality != null) n(1, quality).send();
                    else n(2, counts == null ? new int[4] : counts).send();
                }
                break;
            case 9:
                realTime = true;
                n(1, 9).counts(0).send();
                break;
            case 10:
                n(1, 10, realTime ? 0 : 1).send();
                realTime = false;
                break;
        }
    }

    /** Steps, aerobic steps, calories, distance, and activity time: 15 minutes a slot with steps. */
    private int[] totals(int day)
    {
        int[] totals = new int[5];
        for (int[] counts : activity.getOrDefault(day, new int[96][]))
        {
            if (counts == null) continue;
            for (int i = 0; i < 4; i++) totals[i] += counts[i];
            if (counts[0] > 0) totals[4] += 15;
        }
        return totals;
    }

    /** Puts a day's totals as current counts: four n(4), then the activity time n(2). */
    private StandInTracker counts(int day)
    {
        int[] totals = totals(day);
        return n(4, totals[0], totals[1], totals[2], totals[3]).n(2, totals[4]);
    }

    /** The start of slot 'slot' of day index 'day', counted back from now. */
    private static Calendar day(Calendar now, int day, int slot)
    {
        Calendar date = (Calendar) now.clone();
        date.add(Calendar.DAY_OF_MONTH, -day);
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 15 * slot, 0);
        return date;
    }

    private StandInTracker date(Calendar date, int fields)
    {
        int[] values = {date.get(Calendar.YEAR) - 2000, date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND)};
        for (int i = 0; i < fields; i++) n(1, values[i]);
        return this;
    }

    /** Puts each value as an unsigned big-endian number of the given length. */
    private StandInTracker n(int length, int... values)
    {
        for (int value : values)
            for (int shift = 8 * (length - 1); shift >= 0; shift -= 8) packet.write(value >> shift);
        return this;
    }

    private void send()
    {
        byte[] value = packet.toByteArray();
        packet.reset();
        if (client == null) return;

        reply.setValue(value);
        client.onCharacteristicChanged(gatt, reply, value);
    }
}
