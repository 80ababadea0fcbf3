/*
 * Collects one measurement's results and the network details around it, then turns them into
 * display strings. setOperator maps a numeric operator code to a provider name and internal id
 * taken from string resources, then normalizes realProvider. The speed getters scale the raw bit
 * counts in decimal steps of 1000 and format them with the shared formatters in MyApplication.
 * getProvider chooses between the two provider fields by connectionType, so that field must be set
 * before it is read. The stored Context supplies every localized string.
 */
package cz.galveto.dsl.entities;

import android.content.Context;
import android.text.TextUtils;

import cz.galveto.dsl.R;
import cz.galveto.dsl.tools.MyApplication;

public class GatheredData
{

	// holds the context for further usage
	public Context context;

	// data
	public String providerId;
	public String provider;
	public String internalProviderId;
	public String realProvider;
	public String  deviceName;
	public String  userId;
	public double  lat;
	public double  lon;
	public String ip;
	public String  city;
	public long bps;
	public long upload;
	public long ping;
	public int  connectionType;
	public String  connectionTypeVerbose;

	/**
	 * Strings start empty rather than null, so length checks on them do not throw. providerId, ip
	 * and connectionTypeVerbose are not set here and stay null.
	 */
	public GatheredData(Context context) {
		// initialize
		this.context = context;
		lat = 0;
		lon = 0;
		city = "";
		provider = "";
		internalProviderId = "";
		deviceName = "";
		userId = "";
		realProvider = "";
	}

	/**
	 * providerId keeps the raw code even when parsing fails. Codes 23003 and 23099 map to the same
	 * name and id.
	 */
	public void setOperator(String operId, String operatorName) {
		providerId = operId;

		// get operator name
		try
		{
			// A null or non-numeric operId throws NumberFormatException here, and the catch below
			// then uses operatorName as provider.
			switch(Integer.parseInt(operId))
			{
				case 23001:
					provider = (String)context.getText(R.string.tmobile_name);
					internalProviderId = (String)context.getText(R.string.tmobile_id);
					break;
				case 23002:
					provider = (String)context.getText(R.string.o2_name);
					internalProviderId = (String)context.getText(R.string.o2_id);
					break;
				case 23003:
					provider = (String)context.getText(R.string.vodafone_name);
					internalProviderId = (String)context.getText(R.string.vodafone_id);
					break;
				case 23099:
					provider = (String)context.getText(R.string.vodafone_name);
					internalProviderId = (String)context.getText(R.string.vodafone_id);
					break;
				default:
					// A null operatorName throws here. The catch then sets provider to that null.
					if(operatorName.length() > 0)
					{
						provider = operatorName;
					}
					else
					{
                        provider = (String)context.getText(R.string.unknown);
					}
					break;
			}
		} catch(Exception ex)
		{
			provider = operatorName;
		}

		// Runs after the switch whatever its outcome. An empty realProvider, or one starting with
		// a dash or with any of the listed prefixes, is replaced by the unknown string.
		// toLowerCase makes the prefix checks case-insensitive.
		if(TextUtils.isEmpty(this.realProvider) || this.realProvider.toLowerCase().startsWith("-")
				|| this.realProvider.toLowerCase().startsWith("nenalez")
				|| this.realProvider.toLowerCase().startsWith("nezji")
				|| this.realProvider.toLowerCase().startsWith("nezn"))
		{
			this.realProvider = (String)context.getText(R.string.unknown);
		}
	}

	/**
	 * Uses decimal units: 1 kbps is 1000 bps, so 2,500 bps gives 2.5.
	 */
	public double getKbps() {
		return bps / 1000D;
	}

	public double getMbps() {
		return bps / 1000000D;
	}

	public double getUploadKbps() {
		return upload / 1000D;
	}

	public double getUploadMbps() {
		return upload / 1000000D;
	}

	public long getBps()
	{
		return bps;
	}

	public void setBps(long value) { bps = value; }

	public long getUpload()
	{
		return upload;
	}

	public void setUpload(long value) { upload = value; }

	/**
	 * Picks unit and formatter by magnitude. In Mbit it uses df0 from 100,000,000 bps, df1 from
	 * 10,000,000 and df2 from 1,000,000. Below that the same three steps apply at 100,000 and
	 * 10,000 in kbps. For example, 12,345,678 bps becomes 12.345678 formatted with df1, and
	 * 999,999 bps stays in kbps as 999.999 formatted with df0.
	 */
	public String getDownloadForDisplay() {
		if(bps >= 1000000)
		{
			double download = bps / 1000000D;
			if(bps >= 100000000)
			{
				return MyApplication.df0.format(download) + " " + context.getText(R.string.mbits);
			}
			else if(bps >= 10000000)
			{
				return MyApplication.df1.format(download) + " " + context.getText(R.string.mbits);
			}
			else
			{
				return MyApplication.df2.format(download) + " " + context.getText(R.string.mbits);
			}
		}
		else
		{
			double download = bps / 1000D;
			if(bps >= 100000)
			{
				return MyApplication.df0.format(download) + " " + context.getText(R.string.kbps);
			}
			else if(bps >= 10000)
			{
				return MyApplication.df1.format(download) + " " + context.getText(R.string.kbps);
			}
			else
			{
				return MyApplication.df2.format(download) + " " + context.getText(R.string.kbps);
			}
		}
	}

	/**
	 * Uses the same thresholds as the download text. The local variable shadows the field, so the
	 * comparisons go through this.upload.
	 */
	public String getUploadForDisplay() {
		if(upload >= 1000000)
		{
			double upload = this.upload / 1000000D;
			if(this.upload >= 100000000)
			{
				return MyApplication.df0.format(upload) + " " + context.getText(R.string.mbits);
			}
			else if(this.upload >= 10000000)
			{
				return MyApplication.df1.format(upload) + " " + context.getText(R.string.mbits);
			}
			else
			{
				return MyApplication.df2.format(upload) + " " + context.getText(R.string.mbits);
			}
		}
		else
		{
			double upload = this.upload / 1000D;
			if(this.upload >= 100000)
			{
				return MyApplication.df0.format(upload) + " " + context.getText(R.string.kbps);
			}
			else if(this.upload >= 10000)
			{
				return MyApplication.df1.format(upload) + " " + context.getText(R.string.kbps);
			}
			else
			{
				return MyApplication.df2.format(upload) + " " + context.getText(R.string.kbps);
			}
		}
	}

	/**
	 * Shows the stored whole number followed by the ms string, with no scaling.
	 */
	public String getPingForDisplay() {return ping + " " + context.getText(R.string.ms); }

	public String getProvider()
	{
		// WiFi reports realProvider. Every other type reports the name mapped in
		// setOperator.
		if(this.connectionType == MyApplication.WIFI)
		{
			return realProvider;
		}
		else
		{
			return provider;
		}
	}
}
