/*
 * Stateless helpers for streams and HTTP. They read an InputStream fully into memory, download a
 * URL into a file, fetch and parse an XML document, and check connectivity. They also create URLs
 * or close resources without throwing checked exceptions. The network methods open their own
 * HttpURLConnection and disconnect it in finally blocks.
 */
package com.britetix.assist.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.britetix.assist.diagnostics.Logg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class IO
{
	private static final int DEFAULT_IO_BUFFER_SIZE_BYTES = 1024;
	
	/**
	 * Reads 1024-byte chunks until read returns a negative count and leaves the stream open for
	 * the caller; if each read fills the buffer, 5000 bytes arrive as four full chunks and one of
	 * 904.
	 */
	public static byte[] consumeInputStream(InputStream input) throws IOException
	{
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final byte[] buffer = new byte[DEFAULT_IO_BUFFER_SIZE_BYTES];
				
		do
		{
			final int nRead = input.read(buffer, 0, DEFAULT_IO_BUFFER_SIZE_BYTES);
			
			// A zero-length read writes nothing and loops again; only end of stream stops the
			// loop.
			if (nRead < 0)
				break;
			
			output.write(buffer, 0, nRead);
		}
		while (true);
		
		return output.toByteArray();
	}
	
	/**
	 * Same as consumeInputStream, but closes the stream afterwards, also when reading throws.
	 */
	public static byte[] consumeAndCloseInputStream(InputStream input) throws IOException
	{
		try
		{
			return consumeInputStream(input);
		}
		finally
		{
			input.close();
		}
	}

    public static void saveUrlToFile(URL url, File file, boolean avoidCaching) throws IOException
    {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        if (avoidCaching)
        {
            // addRequestProperty appends, so both Cache-Control values are sent instead of the
            // second replacing the first.
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.addRequestProperty("Cache-Control", "max-age=0");
        }

        try
        {
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            // Opening the FileOutputStream truncates any existing file at this path.
            FileOutputStream outputStream = new FileOutputStream(file);

            try
            {
                int nRead;
                byte[] data = new byte[1024];

                // Copying stops at the first read that returns zero or less.
                while ((nRead = inputStream.read(data)) > 0)
                {
                    outputStream.write(data, 0, nRead);
                }
            }
            finally
            {
                inputStream.close();
                outputStream.close();
            }
        }
        finally
        {
            urlConnection.disconnect();
        }
    }
    
    /**
     * Returns the root element of the parsed document, or null after logging when the parser
     * cannot be configured or the XML is malformed; connection and read failures propagate as
     * IOException.
     */
    public static Element readXml(String urlStr, boolean avoidCaching) throws IOException
    {
		final URL url = new URL(urlStr);
        final HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        if (avoidCaching)
        {
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.addRequestProperty("Cache-Control", "max-age=0");
        }

		try {
			final InputStream inputStream = urlConnection.getInputStream();

			try {
				final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities where the parser supports turning them off
				try {
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
				}
				// If a feature is unsupported, parsing goes ahead with the factory's defaults.
				final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				final Document doc = dBuilder.parse(inputStream);
				// Returning here still runs both finally blocks; the DOM is already in memory, so
				// the element stays usable after the stream and connection close.
				return doc.getDocumentElement();
			} catch (ParserConfigurationException e) {
				Logg.e("Assist", "ParserConfigurationException '" + e.getMessage() + "'");
			} catch (SAXException e) {
				Logg.e("Assist", "SAXException '" + e.getMessage() + "'");
			} finally {
				inputStream.close();
			}
		} finally {
			urlConnection.disconnect();
		}
		return null;
	}

    /**
     * Unlike the check in BritetixCloudIntentService.doUpload, a network that is still connecting
     * counts as offline here.
     */
    public static boolean isConnectedToInternet(Context context)
    {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return false;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A malformed string yields an empty Maybe instead of an exception.
     */
    public static Maybe<URL> tryCreateUrl(String urlStr)
    {
        URL result = null;
        
        try
        {
            result = new URL(urlStr);
        }
        catch (MalformedURLException ignored)
        {
        }
        
        return new Maybe<>(result);
    }

    /**
     * Accepts null and ignores any IOException from close.
     */
    public static void tryClose(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
