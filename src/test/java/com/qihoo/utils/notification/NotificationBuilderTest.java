/*
 * Checks that each NotificationBuilder setter reaches the Notification it builds. The icon, time
 * and content intent are read from fields, while the title, text and progress are read from the
 * extras the platform builder fills. The flags are compared only on the three bits the test sets.
 */
package com.qihoo.utils.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {

	@Test
	public void notificationCarriesWhatTheSettersSet() {
		Context context = RuntimeEnvironment.getApplication();
		// Newer Android versions refuse a PendingIntent that has no mutability flag.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new NotificationBuilder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setWhen(1234L)
				.setContentTitle("Castle")
				.setContentText("Downloading")
				.setContentIntent(open)
				.setProgress(100, 40, true)
				.setOngoing(true).setOngoing(false)
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.build();

		assertEquals(android.R.drawable.stat_sys_download, notification.icon);
		assertEquals(1234L, notification.when);
		assertEquals("Castle", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Downloading", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertSame(open, notification.contentIntent);
		assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(40, notification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertTrue(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
		// Masking to the three flags under test ignores any others the platform adds;
		// only-alert-once and auto-cancel must be set, and ongoing must be cleared.
		assertEquals(Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL,
				notification.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL));
	}
}
