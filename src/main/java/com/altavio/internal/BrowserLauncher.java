package com.altavio.internal;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserLauncher
{
	/**
	 * Throws IOException when there is no browser to open it with, or the URL is malformed.
	 */
	public static void openURL(String url)
		throws IOException
	{
		if ( !Desktop.isDesktopSupported()  ||  !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) )
			throw new IOException("No web browser available.");

		try
		{
			Desktop.getDesktop().browse( new URI(url) );
		}
		catch (URISyntaxException ex)
		{
			throw new IOException(ex.getMessage());
		}
	}
}
