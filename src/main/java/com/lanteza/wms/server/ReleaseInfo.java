/*
 * Returns fixed build metadata through static getters; the date, version and project are set when
 * the class loads, and the build number is a literal.
 */
package com.lanteza.wms.server;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1289933611706L);
	private static String version = "2.1.2.09";
	private static String project ="Wowza Media Server";

	public final static Date getBuildDate()
	{
		return buildDate;
	}

	public final static int getBuildNumber()
	{
		return 26279;
	}

	public final static String getVersion()
	{
		return version;
	}

	public final static String getProject()
	{
		return project;
	}
}
