/*
 * Represents a duration in milliseconds that can be marked scaled, so that conversions multiply it
 * by a global factor, and that can carry a start time so it works as a countdown. Instances are
 * immutable apart from that start time, which only withStart sets, and only on a fresh copy.
 * Equality, ordering and remaining time all go through toMillis, so each call sees the scale in
 * force at that moment.
 */
package com.lanvotro.standalone.common.util;

import com.lanvotro.standalone.common.logging.LoggingConfig;

public class Timeout implements Comparable
{
	private static double scale = -1;

	static void setScale(double value)
	{
		scale = value;
	}

	private static double effectiveScale()
	{
		// A value set through setScale that is above zero wins; otherwise SystemInfo.scaleFactor
		// is used. A factor at or below zero, or above 50, logs a warning and falls back to 1.0,
		// so a factor of 80 yields 1.0.
		double s = scale > 0 ? scale : SystemInfo.scaleFactor;
		if (s <= 0)
		{
			LoggingConfig.getErrorLogger().warning(strings[3]);
			s = 1.0;
		}
		else if (s > 50.0) 
		{
			LoggingConfig.getErrorLogger().warning(strings[4] + s + strings[5]);
			s = 1.0;
		}
		return s;
	}

	public static final Timeout LONG_TIMEOUT = Timeout.ofSeconds(720);
	public static final Timeout MEDIUM_TIMEOUT = Timeout.ofSeconds(720);
	private static final Timeout BASE_TIMEOUT = Timeout.ofSeconds(720);
	/**
	 * Both operands are unscaled 720-second timeouts, so this is an unscaled 1440 seconds.
	 */
	public static final Timeout COMBINED_TIMEOUT = MEDIUM_TIMEOUT.plus(BASE_TIMEOUT);
	public static final Timeout SHORT_TIMEOUT = Timeout.ofSeconds(180);
	public static final Timeout TINY_TIMEOUT = Timeout.ofSeconds(30);
	private static final Timeout MAX_TIMEOUT = Timeout.ofSeconds(1200);

	public static final Timeout FIFTEEN_SECONDS_SCALED = Timeout.ofSeconds(15).withScaling();
	public static final Timeout SIXTY_SECONDS_SCALED = Timeout.ofSeconds(60).withScaling();
	public static final Timeout FIVE_SECONDS_SCALED = Timeout.ofSeconds(5).withScaling();

	/** 12 minutes. */
	public static final Timeout BASE_TIMEOUT_SCALED = BASE_TIMEOUT.withScaling();

	public static final Timeout MAX_TIMEOUT_SCALED = MAX_TIMEOUT.withScaling();

	/** Generic, scaled, two minute timeout */
	public final static Timeout TWO_MINUTES_SCALED = Timeout.ofSeconds(120).withScaling();

	/** Generic, scaled, thirty seconds timeout */
	public final static Timeout HALF_MINUTE_SCALED = Timeout.ofSeconds(30).withScaling();

	private final long millis;
	public final boolean scaled;

	/**
	 * -1 means not started; remainingMillis rejects it through Preconditions.check.
	 */
	private long startTime = -1;

	private Timeout(long millis, boolean scaled)
	{
		this.millis = millis;
		this.scaled = scaled;
	}

	public static Timeout ofMillis(long millis)
	{
		return new Timeout(millis, false);
	}

	/**
	 * The product is computed in int before widening, so seconds must stay below about 2,147,483.
	 */
	public static Timeout ofSeconds(int seconds)
	{
		return new Timeout(seconds * 1000, false);
	}

	public long toMillis()
	{
		if (scaled)
		{
			return (long)(effectiveScale() * millis);
		}
		else
		{
			return millis;
		}
	}

	public int toSeconds()
	{
		assert millis < Integer.MAX_VALUE * 1000L;

		if (scaled)
		{
			// Scales whole seconds, not millis: 1500 ms with factor 2 gives 1 * 2 = 2 here, while
			// toMillis gives 3000.
			return (int)(effectiveScale() * (millis / 1000L));
		}
		else
		{
			return (int)(millis / 1000L);
		}
	}

	public Timeout withScaling()
	{
		if (scaled)
		{
			return this;
		}
		else
		{
			return new Timeout(millis, true);
		}
	}

	public Timeout min(Timeout other)
	{
		return compareTo(other) > 0 ? other : this;
	}

	public Timeout max(Timeout other)
	{
		return compareTo(other) < 0 ? other : this;
	}

	/**
	 * If either side is scaled, the whole sum is marked scaled, so the unscaled part is multiplied
	 * too. For example, 10 s plus a scaled 5 s at factor 2 gives 30000 ms.
	 */
	public Timeout plus(Timeout other)
	{
		if (other.scaled == scaled)
		{
			return new Timeout(other.millis + millis, scaled);
		}
		else
		{
			return new Timeout(other.millis + millis, true);
		}
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		if (millis % 1000 == 0)
		{
			buf.append(millis / 1000).append("s");
		}
		else
		{
			buf.append(millis).append(strings[0]);
		}
		if (scaled)
		{
			buf.append(" x" + effectiveScale());
		}
		return buf.toString();
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof Timeout)
		{
			Timeout other = (Timeout)obj;
			// compareTo alone would match a scaled and an unscaled timeout with the same effective
			// millis; this check keeps them unequal.
			if (other.scaled != scaled)
			{
				return false;
			}
			return compareTo(obj) == 0;
		}
		return false;
	}

	public int hashCode()
	{
		return (int)millis * (scaled ? -1 : 1);
	}

	public int compareTo(Object obj)
	{
		if (obj instanceof Timeout)
		{
			long result = toMillis() - ((Timeout)obj).toMillis();
			return result == 0 ? 0 : (result < 0 ? -1 : 1);
		}
		else
		{
			throw new ClassCastException(obj + strings[6] + getClass().getName());
		}
	}

	public static Timeout createDeadline(Timeout runningTime)
	{
		// The result is 720 s, plus runningTime, plus MAX_TIMEOUT at 1200 s, plus COMBINED_TIMEOUT
		// at 1440 s, which is 3360 s before runningTime is added. A scaled runningTime makes the
		// whole deadline scaled.
		Timeout result = Timeout.ofSeconds(720);
		if (runningTime != null)
		{
			result = result.plus(runningTime);
		}
		result = result.plus(Timeout.MAX_TIMEOUT).plus(Timeout.COMBINED_TIMEOUT);
		return result;
	}

	public Timeout withStart(long when)
	{
		Preconditions.check(strings[2], when > 0);
		// Copies rather than mutating, so the shared constants never gain a start time.
		Timeout result = new Timeout(millis, scaled);
		result.startTime = when;
		return result;
	}

	public Timeout start()
	{
		return withStart(System.currentTimeMillis());
	}

	public boolean isExpired()
	{
		return remainingMillis() <= 0;
	}

	public long remainingMillis()
	{
		Preconditions.check(strings[1], startTime >= 0);
		// Goes negative once the time runs out; isExpired treats zero or less as expired.
		long passed = System.currentTimeMillis() - startTime;
		return toMillis() - passed;
	}

	private static char[] xorChars(String str)
	{
		char[] chars = str.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 42;
		return chars;
	}

	// XOR-decodes the characters with a five-value repeating key.
	private static String xorDecode(final char[] chars)
	{
		for (int i = 0, s = chars.length; i < s; i++)
			chars[i] ^= (i % 5) == 0 ? 49 : (i % 5) == 1 ? 125 : (i % 5) == 2 ? 103 : (i % 5) == 3 ? 22 : 42;
		
		return new String(chars).intern();
	}

	private static final String[] strings = new String[] {
		"ms",
		"Timeout not started",
		"Start time must be positive",
		"Invalid timeout scale, using 1.0",
		"Timeout scale ",
		" too large, using 1.0",
		" is not a " 
	};
}
