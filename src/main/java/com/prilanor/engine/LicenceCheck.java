/*
 * Counts consecutive days on which check runs and stores the start of the last counted day, plus
 * the count, in a private app file named licence. init must run first, because it stores the
 * activity used to open the file. It loads the saved values and keeps the defaults of time 0 and
 * count 0 when the file is missing or unreadable. Each check either changes nothing, increments
 * the count or resets it to 0, and it saves after any change.
 */
package com.prilanor.engine;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

public final class LicenceCheck {
	private static GameActivity context;
	private static Long lastCheck;
	private static Long intervalMillis;
	private static int launchCount;

	static {
		LicenceCheck.lastCheck = 0L;
		LicenceCheck.intervalMillis = 86400000L;
		LicenceCheck.launchCount = 0;
	}

	// Counts consecutive days; a gap of more than one day (or a clock set back) resets the count
	public static void check() {
		final Long lastDiff = LicenceCheck.startOfToday() - LicenceCheck.lastCheck;
		// Worked cases with a day of 86400000 ms: the same day gives a difference of 0 and
		// returns. The next day gives 86400000 and increments. Two days later gives 172800000 and
		// resets. A clock set back by more than a day gives less than -86400000 and resets.
		if (lastDiff > 0L || lastDiff >= -LicenceCheck.intervalMillis) {
			if (lastDiff < LicenceCheck.intervalMillis) {
				return;
			}
			if (lastDiff < LicenceCheck.intervalMillis << 1) {
				try {
					++LicenceCheck.launchCount;
				} catch (Exception ex) {
				}
				LicenceCheck.lastCheck = LicenceCheck.startOfToday();
				save();
				return;
			}
		}
		LicenceCheck.launchCount = 0;
		LicenceCheck.lastCheck = LicenceCheck.startOfToday();
		save();
	}

	public static void init(final GameActivity iContext) {
		LicenceCheck.context = iContext;
		try {
			final FileInputStream fis = LicenceCheck.context.openFileInput("licence");
			final byte[] timestampBuffer = new byte[64];
			// The long comes from the first 8 bytes of a 64-byte block and the int from the first
			// 4 bytes of a 32-byte block, which is the padded layout that save writes.
			fis.read(timestampBuffer);
			final ByteBuffer bbl = ByteBuffer.wrap(timestampBuffer);
			LicenceCheck.lastCheck = bbl.getLong();
			final byte[] countBuffer = new byte[32];
			fis.read(countBuffer);
			final ByteBuffer bbi = ByteBuffer.wrap(countBuffer);
			LicenceCheck.launchCount = bbi.getInt();
			fis.close();
		} catch (Exception ex) {
		}
	}

	private static Long startOfToday() {
		final Calendar cal = Calendar.getInstance();
		// Calendar fields 11 to 14 are hour of day, minute, second and millisecond, so the result
		// is local midnight in milliseconds.
		cal.set(11, 0);
		cal.set(12, 0);
		cal.set(13, 0);
		cal.set(14, 0);
		return cal.getTime().getTime();
	}

	private static void save() {
		try {
			final FileOutputStream fos = LicenceCheck.context.openFileOutput("licence", 0);
			final ByteBuffer bbl = ByteBuffer.allocate(64);
			bbl.putLong((long) LicenceCheck.lastCheck);
			fos.write(bbl.array());
			final ByteBuffer bbi = ByteBuffer.allocate(32);
			bbi.putInt(LicenceCheck.launchCount);
			fos.write(bbi.array());
			fos.close();
		} catch (Exception ex) {
		}
	}
}
