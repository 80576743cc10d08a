/*
 * Serves single files named by the last segment of the request URL, picking the folder from the
 * file's suffix or the application's custom directory. doGet drives the flow:
 * getFullyQualifiedFileName resolves the name, getMimeType picks the content type, headers are
 * set, and getFileInputStream opens a context resource, a file on disk or a resource found by
 * path, whose bytes are then copied to the response. The application context is read from the
 * servlet context at init and supplies both logging and the configured resource paths, so it must
 * be registered under "XSPAppContext" before the servlet starts. Subclasses can add headers or
 * change name, type and stream resolution through the protected methods.
 */
package com.belrito.xsp.app.server;

import com.belrito.xsp.BwLogger;
import com.belrito.xsp.app.base.IXSPAppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XSPFileServiceServlet extends HttpServlet
{   
    /**
     * A resolved name starting with this marker is fetched as a servlet context resource after
     * stripping it; it arises when a configured parent path starts with it, e.g. imagepath
     * "URL!/images" gives "URL!/images/logo.png".
     */
    public static final String WEB_RESOURCE_PREFIX = "URL!";
    
    /**
     * Must be present after init; doGet and the path helpers dereference it without checks.
     */
    protected IXSPAppContext appContext;

	@Override
    public void init(ServletConfig config) throws ServletException
    {
	    super.init(config);
	    ServletContext context = config.getServletContext();
	    this.appContext = (IXSPAppContext)context.getAttribute("XSPAppContext");
    }
    
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	   throws IOException
	{
		int numByteRead = -1;
		InputStream fis = null;
		ServletOutputStream os = null;
		String fileToServe = null;

		try
		{
			appContext.log(BwLogger.Severity.DEBUG, "XSPFileServiceServlet", "extract file for " + request.getRequestURL());

			// The body is copied in 1024-byte chunks until read returns -1.
			byte[] buffer = new byte[1024];

			// Null here means the name was rejected, e.g. "..", and leads to a 404.
			fileToServe = getFullyQualifiedFileName(request, response);

			if (fileToServe != null)
			{
                ServletContext sc = getServletContext();

				String contentType = getMimeType(fileToServe);
				// The servlet context maps names to types by extension; an unknown extension
				// yields null and a 500 with no body.
				if(contentType == null)
				{
				    appContext.log(BwLogger.Severity.ERROR, "XSPFileServiceServlet", "Could not get MIME type of " + fileToServe);
				    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				else
				{
                    response.setContentType(contentType);
                    if(!contentType.startsWith("application/"))
                        response.addHeader("Cache-Control", "no-cache, must-revalidate");     
                    
                    response.addHeader("Pragma", "no-cache");     
                    response.addHeader("Expires", "-1");   
					
                    // The hook runs after the standard headers and before any body is written, so
                    // headers it adds still reach the client.
                    addCustomHeader(request, response);
                    
                    // For files on disk this also sets Content-Length, which must happen before
                    // getOutputStream and the first write commit the response.
                    fis = getFileInputStream(request, response, fileToServe);
					if (fis != null)
					{
						os = response.getOutputStream();
						while ( (numByteRead = fis.read(buffer)) >= 0)
						{
							os.write(buffer, 0, numByteRead);
						}
					}
					else
					{
						response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						appContext.log(BwLogger.Severity.WARN, "XSPFileServiceServlet", "File " + fileToServe + " cannot be retrieved");
					}	
				}
			}
			else
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				appContext.log(BwLogger.Severity.WARN, "XSPFileServiceServlet", "File " + fileToServe + " cannot be retrieved");
			}
		}
		catch (Exception e)
		{
			// Failures are logged; if nothing has been committed yet, the response is cleared and an
			// error status is set, otherwise any partly written body stays as it is.
			appContext.log(BwLogger.Severity.WARN, "XSPFileServiceServlet", "File " + fileToServe + " cannot be retrieved");
			if (!response.isCommitted())
			{
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		finally
		{
			// Each stream is closed in its own try so a failure closing the input still lets the
			// output close; close errors are ignored.
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception ex)
			{
			}
			try
			{
				if (os != null)
				{
					os.close();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Empty by default; called once for each served file whose MIME type is known.
	 */
	protected void addCustomHeader(HttpServletRequest request, HttpServletResponse response)
	{
	    //To be overriden in subclass if necessary
	}
	
	protected String getMimeType(String sFileName)
	{
	   return this.getServletContext().getMimeType(sFileName);
	}
	
	/**
	 * Returns null when nothing is found, which doGet turns into a 404. Example:
	 * "/opt/img/logo.png" is opened from disk if it exists, otherwise getResourceAsStream is tried
	 * with the same string against the web application.
	 */
	protected InputStream getFileInputStream(HttpServletRequest request, HttpServletResponse response, String stFileName)
	   throws Exception
	{
	   InputStream inStream = null;

       ServletContext context = getServletContext();

       if (stFileName.startsWith(WEB_RESOURCE_PREFIX))
  		{
  			URL url = context.getResource(stFileName.substring(WEB_RESOURCE_PREFIX.length()));
  			inStream = (url != null) ? url.openStream() : null; // a missing resource gets the 404 below
  		}
  		else
  		{
            File file = new File(stFileName);
            if (file.exists())
            {
             response.setContentLength((int)file.length());
             inStream = new FileInputStream(file);
            }
            else
            {
               inStream = getServletContext().getResourceAsStream(stFileName);
            }
  		}
 		
 		return inStream;
	}
	
    /*
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
       throws ServletException, IOException
	{
        // Delegates to HttpServlet's default, which answers POST with an error status instead of
        // serving a file.
        super.doPost(request, response);
	}

	protected String getFullyQualifiedFileName(HttpServletRequest request, HttpServletResponse response)
	{
		String fullyQualifiedFileName = null;
		String parentPath = null;
		String simpleFileName = request.getRequestURL().substring(request.getRequestURL().lastIndexOf("/")+1);

       if (!isSingleFileName(simpleFileName))
       {
          return null;
       }

       if (isWebAppCustomDirPath(request))
       {
          parentPath = getAppCustomDirPath();
       }
       else
       {
          parentPath = getFileParentPath(request, simpleFileName);
       }

       // A null parent, from an unset configuration key, leaves the bare name; an empty parent
       // from getFileParentPath gives a leading separator, e.g. "/readme.txt", which then usually
       // resolves as a context resource.
       if (parentPath != null)
       {
          fullyQualifiedFileName = parentPath + File.separator + simpleFileName;
       }
       else
       {
          fullyQualifiedFileName = simpleFileName;
       }

		return fullyQualifiedFileName;
	}

   /**
    * Accepts only a plain name: rejects "." and "..", any slash or backslash, and anything
    * File.getName would shorten on this platform.
    */
   private static boolean isSingleFileName(String name)
   {
      return !".".equals(name) && !"..".equals(name)
         && name.indexOf('/') < 0 && name.indexOf('\\') < 0
         && name.equals(new File(name).getName());
   }

   public boolean isWebAppCustomDirPath(HttpServletRequest request)
   {
      boolean bReturnVal = false;
      String stRequestParentPath = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf("/"));
      String stWebAppCustomDirPath = (String)appContext.getAttribute("webAppCustomDir");
      if (stWebAppCustomDirPath != null && stRequestParentPath.equalsIgnoreCase(stWebAppCustomDirPath))
      {
         bReturnVal = true;
      }
      return bReturnVal;
   }

	protected String getFileParentPath(HttpServletRequest request, String simpleFileName)
	{
		String fileParentPath = "";

		// Suffixes are matched without a dot and checked in this order, so "mygif" also counts as
		// an image; any other suffix returns "" rather than null.
		if (simpleFileName.endsWith("gif") || simpleFileName.endsWith("jpeg") || simpleFileName.endsWith("png") || simpleFileName.endsWith("bmp") ||
            simpleFileName.endsWith("icon") || simpleFileName.endsWith("ico"))
		{
			fileParentPath = getResourceImagePath();
		}
		else if (simpleFileName.endsWith("properties"))
		{
			fileParentPath = getResourcePropertiesPath();
		}
		else if (simpleFileName.endsWith("xml") || simpleFileName.endsWith("xsd"))
		{
			fileParentPath = getResourceXSDXMLPath();
		}
		else if (simpleFileName.endsWith("pdf") || simpleFileName.endsWith("doc"))
		{
			fileParentPath = getResourceDocPath();
		}

		return fileParentPath;
	}
	
	protected String getAppCustomDirPath()
	{
		// Joins name and version with "-" and ends without a separator, e.g.
		// "/var/broadworks/webapps/conf/app-1.0" on Unix; the caller adds the separator before the
		// file name.
		String stAppName = appContext.getAttribute("webAppDisplayName") + "-" + (String)appContext.getAttribute("webAppVersion");
		char SEP = File.separatorChar;
		String path = SEP + "var" + SEP + "broadworks"
			     + SEP + "webapps" + SEP + "conf" + SEP + stAppName;
		return path;
	}
	
	/**
	 * This and the following lookups need a resource configuration on the context and return
	 * whatever the key holds, possibly null.
	 */
	protected String getResourceImagePath()
	{
		String imagepath = null;
		return appContext.getResourceConfiguration().getConfiguration("app.resource.imagepath");
	}

	protected String getResourceDocPath()
	{
		String docpath = null;
		return appContext.getResourceConfiguration().getConfiguration("app.resource.docpath");
	}

	protected String getResourceLocalizationPath()
	{
		String localizationpath = null;
		return appContext.getResourceConfiguration().getConfiguration("app.resource.localizationpath");
	}

	protected String getResourcePropertiesPath()
	{
		String propertiespath = null;
		return appContext.getResourceConfiguration().getConfiguration("app.resource.propertiespath");
	}
	
	protected String getResourceXSDXMLPath()
	{
		String xsdxmlpath = null;
		return appContext.getResourceConfiguration().getConfiguration("app.resource.xsdxmlpath");
	}
}
