/*
 * Holds what the app keeps about one installed application: its package and display names, four
 * icons, byte codes for status, rotation and the screen-filter settings, and a brightness level.
 * Each field has a plain getter and setter with no checks, so any value, null included, is stored
 * as given.
 */
package alex.munteanu;

import android.graphics.drawable.Drawable;

public class InstalledPkg
{
	private Drawable	iconimg;
	private Drawable	brightness_icon;
	private Drawable	icon_status;
	private Drawable	rotation_icon;
	private String		PkgName;
	private String		AppName;
	/**
	 * These byte fields start at 0 until their setters are called.
	 */
	private byte		status;
	private byte		rotation;
	private byte		ScreenFilter;
	private byte		ScreenFilterOff;
	private int			brightness			= -1;				// if a different
																// brightness
																// level is
																// needed

	public String getAppName()
	{
		return AppName;
	}

	public void setAppName(String AppName)
	{
		this.AppName = AppName;
	}

	public String getPkgName()
	{
		return PkgName;
	}

	public void setPkgName(String PkgName)
	{
		this.PkgName = PkgName;
	}

	/**
	 * Keeps the reference as given; the drawable is not copied.
	 */
	public void setIcon(Drawable iconimg)
	{
		this.iconimg = iconimg;
	}

	public Drawable GetIcon()
	{
		return iconimg;
	}

	public void setPackageStatus(Drawable icon_status)
	{
		this.icon_status = icon_status;
	}

	public Drawable GetPackageStatus()
	{
		return icon_status;
	}

	public void setBrightnessIcon(Drawable brightness_icon)
	{
		this.brightness_icon = brightness_icon;
	}

	public Drawable GetBrightnessIcon()
	{
		return brightness_icon;
	}

	public void setRotationIcon(Drawable rotation_icon)
	{
		this.rotation_icon = rotation_icon;
	}

	public Drawable GetRotationIcon()
	{
		return rotation_icon;
	}

	public void setStatus(byte status)
	{
		this.status = status;

	}

	public byte getStatus()
	{
		return status;
	}

	public void setRotation(byte rotation)
	{
		this.rotation = rotation;

	}

	public byte getRotation()
	{
		return rotation;
	}

	public void setScreenFilter(byte ScreenFilter)
	{
		this.ScreenFilter = ScreenFilter;

	}

	public byte getScreenFilter()
	{
		return ScreenFilter;
	}

	public void setScreenFilterOff(byte ScreenFilterOff)
	{
		this.ScreenFilterOff = ScreenFilterOff;

	}

	public byte getScreenFilterOff()
	{
		return ScreenFilterOff;
	}

	public void setBrightness(int brightness)
	{
		this.brightness = brightness;

	}

	/**
	 * Returns -1 until setBrightness stores another value.
	 */
	public int getBrightness()
	{
		return brightness;
	}
}
