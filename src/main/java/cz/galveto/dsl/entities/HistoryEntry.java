/*
 * Holds one past measurement as returned in the history response, with fields read only through
 * getters.
 */
package cz.galveto.dsl.entities;

public class HistoryEntry {
    /**
     * The history list multiplies time by 1000 before formatting it as a date, so it is read as
     * seconds. Download and upload are read as bits per second.
     */
    private long time;
    private long upload;
    private long download;
    private long ping;
    private double latitude;
    private double longitude;
    private String provider;
    private String connectionIdentifier;

    public long getTime()
    {
        return time;
    }

    public long getPing()
    {
        return ping;
    }
    public long getDownload()
    {
        return download;
    }
    public long getUpload()
    {
        return upload;
    }
    public double getLatitude()
    {
        return latitude;
    }
    public double getLongitude()
    {
        return longitude;
    }
    public String getProvider()
    {
        return provider;
    }

    public String getConnectionIdentifier() {return connectionIdentifier;}
}
