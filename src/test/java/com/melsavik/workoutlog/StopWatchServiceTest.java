/*
 * Checks that StopWatchService counts on from the start value in the intent's seconds extra and
 * freezes once stopped, by advancing the paused main looper's clock.
 */
package com.melsavik.workoutlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopWatchServiceTest {

    @Test
    public void stopwatchCountsOnFromItsStartTimeAndCarriesIntoMinutes() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), StopWatchService.class)
                .putExtra("seconds", 58);
        ServiceController<StopWatchService> controller =
                Robolectric.buildService(StopWatchService.class, intent).create().startCommand(0, 1);
        StopWatchService service = controller.get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // 58 s plus 3 s of ticks is 61 s, read back as {0, 1, 1}: one minute and one second.
        assertArrayEquals(new int[]{0, 1, 1}, service.getTime());
        assertTrue(service.getTimerRunning());

        service.stopTimer();
        // Three more seconds after stopTimer leave the time at 61 s, so no tick follows the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(service.getTimerRunning());
        assertArrayEquals(new int[]{0, 1, 1}, service.getTime());
    }
}
