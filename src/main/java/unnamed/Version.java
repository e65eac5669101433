/*
 * Parses version strings of the form major.year.month.day, with an optional fifth build number and
 * hyphen-separated qualifiers such as beta or debug. Ordering goes by major, then by year, month
 * and day taken as a calendar date, then by build, then by the beta and debug qualifiers. equals
 * compares only major, year, month and day. toString rebuilds the string with two-digit padding on
 * the three date fields.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Version implements Comparable
{
	private final int major;
	private final int year, month, day, build;
	/**
	 * Null when the string has no hyphen; otherwise holds every part after the first hyphen.
	 */
	private final List<String> qualifiers;
	
	@Override
	public int compareTo(@NonNull final Object another)
	{
		return compareVersions((Version)another);
	}
	
	public Version(String versionString) throws Exception
	{
		try
		{
			String[] split = versionString.split("-");
			
			if (split.length > 0)
			{
				if (split.length >= 2)
				{
					qualifiers = new ArrayList<String>();
					qualifiers.addAll(Arrays.asList(split).subList(1, split.length));
				}
				
				else qualifiers = null;
				
				split = split[0].split("\\.");
				
				// Fewer than four dotted fields falls through to the throw below; fields past the
				// fifth are ignored.
				if (split.length >= 4)
				{
					if (split.length >= 5)
					{
						build = Integer.parseInt(split[4]);
					}
					
					else
						build = -1;
					
					major = Integer.parseInt(split[0]);
					year = Integer.parseInt(split[1]);
					month = Integer.parseInt(split[2]);
					day = Integer.parseInt(split[3]);
					
					return;
				}
			}
		}
		
		catch (Exception e)
		{
			// Non-numeric fields and a null string land here, wrapped with the original cause.
			throw new Exception(String.format("Error while parsing %s", versionString), e);		
		}
		
		throw new Exception(String.format("Error while parsing %s", versionString));
	}
	
	public int compareVersions(@NonNull final Version versionObj)
	{
		try
		{
			if (getMajor() < versionObj.getMajor())
				return -1;
			
			if (getMajor() > versionObj.getMajor())
				return 1;
				
			final Calendar calendar = Calendar.getInstance();
			calendar.clear();
			// Calendar months are zero-based and lenient, so out-of-range values roll over: year
			// 10, month 12, day 1 equals year 11, month 0, day 1.
			calendar.set(getYear(), getMonth(), getDay());
	
	        final Calendar otherCalendar = Calendar.getInstance();
	        otherCalendar.clear();
	        otherCalendar.set(versionObj.getYear(), versionObj.getMonth(), versionObj.getDay());
	
	        int ret = calendar.compareTo(otherCalendar);
	        
	        if (ret != 0)
	        	return ret;
	        
			if (getBuild() < versionObj.getBuild())
				return -1;
			
			if (getBuild() > versionObj.getBuild())
				return 1;
			
	        // When major, date and build all match: beta against debug gives 1, debug against beta
	        // also gives 1, and every other qualifier pair gives 0.
	        if (isBeta() && versionObj.isDebug())
	        	return 1;
	        
	        if (!isDebug())
	        	return 0;
	        
	        if (!versionObj.isBeta())
	        	return 0;
	        
	        return 1;
		}
		
		catch (Exception e)
		{
			// Reached for example with a null argument, which then counts as this version being
			// older.
			return -1;
		}
	}
	
	@Override
	public boolean equals(final Object obj)
	{
		if (obj instanceof Version)
		{
			return major == ((Version)obj).major && year ==((Version)obj).year &&
				month == ((Version)obj).month && day == ((Version)obj).day;
		}
		
		return false;
	}
	
	public int getMajor() { return major; }
	public int getYear() { return year; }
	public int getMonth() { return month; }
	public int getDay() { return day; }
	public int getBuild() { return build; }
	public boolean isBeta() { return qualifiers != null && qualifiers.contains("beta"); }
	public boolean isDebug() { return qualifiers != null && qualifiers.contains("debug"); }
	
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder(String.format(Locale.ENGLISH,
			"%d.%02d.%02d.%02d", major, year, month, day));
		
		if (build != -1)
		{
			builder.append(".");
			builder.append(build);
		}
		
		if (qualifiers != null && qualifiers.size() >= 1)
		{
			for (String qualifier : qualifiers)
			{
				builder.append("-");
				builder.append(qualifier);	
			}
		}
		
		return builder.toString();
	}
}
