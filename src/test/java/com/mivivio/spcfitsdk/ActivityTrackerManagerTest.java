/*
 * Robolectric tests that run ActivityTrackerManager against a StandInTracker on the shadowed
 * Bluetooth adapter and compare the lines the Recorder writes down. Each test starts with a fresh
 * recorder, tracker and manager; most connect through the same scan-then-connect-by-name steps,
 * issue commands, then let answers() run the main looper so the tracker's posted replies arrive.
 * They pin the scan's name filter and timeout, commands held across a disconnect, wide values,
 * joined multi-packet replies and queue order.
 */
package com.mivivio.spcfitsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.mivivio.spcfitsdk.stubs.StandInTracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerManagerTest
{
    private static final String NAME = "TRACKER 00018380671";
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Recorder recorder;
    private StandInTracker tracker;
    private ActivityTrackerManager manager;

    @Before
    public void setUp()
    {
        recorder = new Recorder();
        tracker = new StandInTracker(NAME, ADDRESS, "35824005111111");
        manager = new ActivityTrackerManager(RuntimeEnvironment.getApplication(), recorder);
    }

    private List<String> answers()
    {
        // Two seconds of main-looper time deliver every posted reply but stay under the ten-second
        // scan timer; the list is not cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return recorder.answers;
    }

    private void connect()
    {
        manager.fillDeviceList();
        tracker.advertise();
        manager.stopFillingDeviceList();
        // The manager connects by the listed name, not by address, so a scan must come first.
        manager.connectToDeviceAddress(NAME);
        assertEquals(List.of("found [" + NAME + "]", "connected true"), answers());
        recorder.answers.clear();
    }

    private static BluetoothGatt gatt()
    {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
    }

    private static boolean scanning()
    {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    private static Calendar date(int year, int month, int day, int hour, int minute, int second)
    {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, day, hour, minute, second);
        return date;
    }

    @Test
    public void scanListsOnlyDevicesWhoseNameMatchesThePattern()
    {
        manager.fillDeviceList();
        tracker.advertise();
        // A name with other text before the tracker pattern is accepted, a shorter number and a
        // null name are not; TreeSet order puts BAND first.
        new StandInTracker("BAND 2 TRACKER 00028380671", "00:11:22:33:44:01", "").advertise();
        new StandInTracker("TRACKER 8380671", "00:11:22:33:44:04", "").advertise();
        new StandInTracker(null, "00:11:22:33:44:05", "").advertise();
        manager.stopFillingDeviceList();

        assertEquals(List.of("found [BAND 2 TRACKER 00028380671, " + NAME + "]"), recorder.answers);
        assertTrue(!scanning());
    }

    @Test
    public void findDevicesScansWithTheCallersCallbackUntilStopped()
    {
        List<String> seen = new ArrayList<>();
        // The caller's own scan callback sees every device, with no name filter, and nothing after
        // the stop.
        BluetoothAdapter.LeScanCallback callback = (device, rssi, scanRecord) -> seen.add(device.getName());
        manager.findDevices(callback);
        new StandInTracker("HEADPHONES", "00:11:22:33:44:02", "").advertise();
        manager.stopFindingDevices(callback);
        tracker.advertise();

        assertEquals(List.of("HEADPHONES"), seen);
        assertTrue(!scanning());
    }

    @Test
    public void scanEndsByItselfAfterTenSeconds()
    {
        manager.fillDeviceList();
        tracker.advertise();
        // At 9.9 s the scan still runs and nothing is reported; the next 100 ms reaches the
        // ten-second timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(scanning() && recorder.answers.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(!scanning());
        assertEquals(List.of("found [" + NAME + "]"), recorder.answers);
    }

    @Test
    public void connectsByNameDisconnectsAndResumesTheQueue()
    {
        connect();
        manager.disconnect();
        manager.setTargetSteps(5);
        assertEquals(List.of("connected false"), answers());
        assertTrue(shadowOf(gatt()).isClosed());

        manager.connectToDeviceAddress(NAME);
        answers();
        manager.getTargetSteps();
        manager.disconnect();
        manager.connectToDeviceAddress(NAME);
        // answers() never clears, so the list holds everything since connect(): the held set runs
        // after reconnecting, and the get queued just before the second disconnect is answered
        // after the next connect.
        assertEquals(List.of("connected false", "connected true", "target set", "connected false", "connected true", "target 5"), answers());
    }

    @Test
    public void setsAndGetsTheClock()
    {
        connect();
        manager.setTime(date(2026, 3, 1, 12, 30, 45));
        manager.getTime();

        assertEquals(List.of("time set", "time 2026-03-01 12:30:45"), answers());
    }

    @Test
    public void setsAndGetsPersonalInformationWithValuesOver127()
    {
        connect();
        manager.setPersonalInformation(true, 30, 180, 200, 75);
        manager.getPersonalInformation();

        assertEquals(List.of("personal set", "personal true 30 180 200 75 35824005111111"), answers());
    }

    @Test
    public void setsAndGetsTargetSteps()
    {
        connect();
        manager.setTargetSteps(70000);
        manager.getTargetSteps();

        assertEquals(List.of("target set", "target 70000"), answers());
    }

    @Test
    public void getsCurrentActivityInformation()
    {
        connect();
        tracker.record(0, 32, 1000, 400, 50, 700);
        tracker.record(0, 33, 500, 0, 20, 350);
        tracker.record(1, 33, 500, 0, 20, 350);
        manager.getCurrentActivityInformation();

        // Day 0 slots 32 and 33 sum to 1500 steps, 400 aerobic, 70 calories and 1050 distance, and
        // two slots with steps give 30 minutes; the day-1 record is left out.
        assertEquals(List.of("current 1500 400 70 1050 30"), answers());
    }

    @Test
    public void joinsBothPartsOfADaysTotal()
    {
        connect();
        manager.setTime(date(2026, 3, 1, 12, 0, 0));
        tracker.record(1, 40, 60000, 1500, 90, 1400);
        tracker.record(1, 41, 10000, 0, 10, 200);
        manager.getTotalActivityData(1);

        // Day 1 counts back from the set clock to 2026-02-28; both reply parts join into one line:
        // 70000, 1500, 100, 1600, and two slots times 15 minutes.
        assertEquals(List.of("time set", "total 1 2026-02-28 70000 1500 100 1600 30"), answers());
    }

    @Test
    public void detailLeavesOutEmptySlotsAndGathersSleep()
    {
        connect();
        manager.setTime(date(2026, 3, 1, 12, 0, 0));
        tracker.recordSleep(0, 4, 1, 2, 3);
        tracker.recordSleep(0, 5, 4);
        tracker.record(0, 32, 1000, 400, 50, 700);
        tracker.record(0, 33, 0, 0, 0, 0);
        tracker.record(0, 34, 0, 0, 5, 0);
        manager.getDetailActivityData(0);

        // Slot 32 is 08:00 and slot 34 08:30; slot 33 and unrecorded slots, all counts zero, are
        // left out, slot 34 stays for its 5 calories, and sleep values join in slot order.
        assertEquals(List.of("time set", "detail 2026-03-01 "
                + "[{\"date\":\"2026-03-01 08:00\",\"steps\":1000,\"aerobicSteps\":400,\"calories\":50,\"distance\":700},"
                + "{\"date\":\"2026-03-01 08:30\",\"steps\":0,\"aerobicSteps\":0,\"calories\":5,\"distance\":0}] [1,2,3,4]"), answers());
    }

    @Test
    public void detailOfADayWithoutDataGivesNullsAndFreesTheQueue()
    {
        connect();
        manager.getDetailActivityData(3);
        manager.getTargetSteps();

        // Day 3 has no data, so the 0xFF reply gives nulls and the next command still runs; the
        // target was never set, hence 0.
        assertEquals(List.of("detail null null null", "target 0"), answers());
    }

    @Test
    public void realTimeModeSendsCountsUntilStopped()
    {
        connect();
        tracker.record(0, 10, 100, 0, 5, 70);
        manager.startRealTimeMeterMode();
        answers();
        manager.getTargetSteps();
        tracker.record(0, 11, 200, 50, 10, 140);
        manager.stopRealTimeMeterMode();
        // The target request still waits for its reply, so the stop command has not been written
        // yet.
        assertArrayEquals(new byte[] {75}, shadowOf(gatt()).getLatestWrittenBytes());
        answers();
        tracker.record(0, 12, 300, 0, 15, 210);

        // Slot 11's push arrives at once, before the posted target reply; slot 12, recorded after
        // the stop, adds no line.
        assertEquals(List.of("real time 100 0 5 70 15", "real time 300 50 15 210 30", "target 0"), answers());
    }

    @Test
    public void queueRunsHighPriorityFirstInOrderAndEachCommandAfterItsReply()
    {
        connect();
        manager.getTime();
        manager.getTargetSteps();
        manager.getPersonalInformation();
        manager.getCurrentActivityInformation();
        manager.setTargetSteps(5);
        // Only getTime is written before idling; the rest wait in the queue.
        assertArrayEquals(new byte[] {65}, shadowOf(gatt()).getLatestWrittenBytes());

        List<String> commands = new ArrayList<>();
        for (String answer : answers()) commands.add(answer.split(" ")[0]);
        // getCurrentActivityInformation is answered before getTargetSteps, though queued after it,
        // and getPersonalInformation comes last.
        assertEquals(List.of("time", "current", "target", "target", "personal"), commands);
    }
}
