package com.michaelflisar.licenses.licenses;

/**
 * One library's licence: library name, author, version and copyright, the licence type with its
 * link, and the licence text, which is read from a raw resource on first use.
 */
public class LicenseEntry
{
    private final String author;
    private final String version;
    private final String name;
    private final String copyright;
    private final String licenseType;
    private final String link;
    private final int licenseRes;
    private String license;

    LicenseEntry(String author, String version, String name, String copyright, String licenseType,
                 String link, int licenseRes)
    {
        this.author = author;
        this.version = version;
        this.name = name;
        this.copyright = copyright;
        this.licenseType = licenseType;
        this.link = link;
        this.licenseRes = licenseRes;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getVersion()
    {
        return version;
    }

    public String getName()
    {
        return name;
    }

    public String getCopyright()
    {
        return copyright;
    }

    public String getLicenseType()
    {
        return licenseType;
    }

    public String getLink()
    {
        return link;
    }

    /**
     * The licence text, or null while it has not been read yet (see loadLicense).
     */
    public synchronized String getLicense()
    {
        return license;
    }

    /**
     * Reads the licence text on the first call and keeps it. Blocking, so it is called off the
     * main thread.
     */
    public synchronized String loadLicense()
    {
        if (license == null)
            license = Licenses.readText(licenseRes);
        return license;
    }
}
