package com.michaelflisar.licenses.licenses;

import android.content.Context;

import com.michaelflisar.licensesdialog.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Creates the licence entries. init must be called first: the licence texts are read from raw
 * resources through the context kept here.
 */
public class Licenses
{
    public static final String APACHE_2 = "Apache License 2.0";
    private static final String APACHE_2_LINK = "http://www.apache.org/licenses/LICENSE-2.0";
    private static Context context;

    public static void init(Context c)
    {
        // The application context, so no activity is kept alive by this static field.
        context = c.getApplicationContext();
    }

    /**
     * An entry under the Apache License 2.0. An empty copyright means none is shown.
     */
    public static LicenseEntry createLicense(String author, String version, String name, String copyright)
    {
        return new LicenseEntry(author, version, name, copyright, APACHE_2, APACHE_2_LINK,
                R.raw.apache_license_2);
    }

    /**
     * Reads a raw text resource (UTF-8) completely.
     */
    static String readText(int res)
    {
        InputStream in = context.getResources().openRawResource(res);
        try
        {
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1)
                sb.append(buf, 0, n);
            return sb.toString();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                // nothing left to do with a stream that was read
            }
        }
    }
}
