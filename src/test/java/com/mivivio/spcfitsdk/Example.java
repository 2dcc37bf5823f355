/*
 * Runs each manager job once against a StandInTracker, from scan and connect through settings,
 * stored data, real-time mode and disconnect, printing each batch of recorded answers.
 */
package com.mivivio.spcfitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivivio.spcfitsdk.stubs.StandInTracker;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Goes through every job with the stand-in tracker and prints what comes back (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    private final Recorder recorder = new Recorder();

    @Test
    public void run()
    {
        StandInTracker tracker = new StandInTracker("TRACKER 00018380671", "00:11:22:33:44:55", "35824005111111");
        ActivityTrackerManager manager = new ActivityTrackerManager(RuntimeEnvironment.getApplication(), recorder);

        manager.fillDeviceList();
        tracker.advertise();
        manager.stopFillingDeviceList();
        manager.connectToDeviceAddress("TRACKER 00018380671");
        print();

        // The current time, so the printed clock depends on when the test runs.
        manager.setTime(Calendar.getInstance());
        manager.getTime();
        manager.setPersonalInformation(true, 34, 181, 80, 78);
        manager.getPersonalInformation();
        manager.setTargetSteps(10000);
        manager.getTargetSteps();
        print();

        // Gives day 0 sleep in slots 0-23 and steps in slots 30-33, so totals and detail have data
        // to return.
        for (int slot = 0; slot < 24; slot++) tracker.recordSleep(0, slot, 2, 3, 3, 1);
        for (int slot = 30; slot < 34; slot++) tracker.record(0, slot, 1200, 800, 60, 900);
        manager.getCurrentActivityInformation();
        manager.getTotalActivityData(0);
        manager.getDetailActivityData(0);
        print();

        manager.startRealTimeMeterMode();
        print();
        for (int slot = 70; slot < 72; slot++)
        {
            // Each record while real-time mode is on makes the tracker push new counts, printed
            // per slot.
            tracker.record(0, slot, 1000, 600, 50, 750);
            print();
        }
        manager.stopRealTimeMeterMode();
        print();

        manager.disconnect();
        print();
    }

    private void print()
    {
        // Two seconds of main-looper time deliver the posted replies before the lines are printed
        // and cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        recorder.answers.forEach(System.out::println);
        recorder.answers.clear();
    }
}
