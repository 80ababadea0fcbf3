/*
 * Holds the configuration values exposed through getters only. Nothing in the class assigns the
 * fields, so they keep null or zero unless filled from outside, for example by reflection-based
 * JSON mapping.
 */
package cz.galveto.dsl.entities;

public class ConfigResponse
{
    private String result;
    private String provider;
    private int server;
    private String pingUrl;
    private String downloadUrl;
    private String uploadUrl;
    private String remoteAddr;
    /**
     * Read by the privacy link on the about screen and opened there as a URI.
     */
    private String privacyUrl;

    public String getResult()
    {
        return result;
    }

    public String getProvider()
    {
        return provider;
    }

    public int getServer()
    {
        return server;
    }

    public String getPingUrl()
    {
        return pingUrl;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public String getUploadUrl()
    {
        return uploadUrl;
    }

    public String getRemoteAddr()
    {
        return remoteAddr;
    }

    public String getPrivacyUrl()
    {
        return privacyUrl;
    }
}
