/*
 * Returns one fixed statistics endpoint string, whatever context is passed.
 */
package app.keys;

import android.content.Context;

public class StatisticsUrl
{
	private static final String STATISTICS_URL = "https://transport.keyservice.example/mobile-statistics/";

	public static String getStatisticsUrl(Context context)
	{
		return STATISTICS_URL;
	}
}
