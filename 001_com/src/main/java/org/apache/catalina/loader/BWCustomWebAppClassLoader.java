package org.apache.catalina.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.directory.DirContext;

import org.apache.naming.resources.FileDirContext;
import org.apache.naming.resources.ProxyDirContext;

/**
 * A web application class loader that searches patch jars before its normal repositories. The
 * patch jars are listed in the Class-Path manifests of bwpatch.jar files.
 */
public class BWCustomWebAppClassLoader extends WebappClassLoader {
	private static Logger logger = Logger.getLogger("org.apache.catalina.loader.BWCustomWebAppClassLoader");

	private JarFile[] patchJarFiles = new JarFile[0];

	private File[] patchJarRealFiles = new File[0];

	private String[] bwPatches = {"/usr/local/broadworks/bw_base/bwpatch.jar"};

	/**
	 * Construct a new ClassLoader with no defined repositories and no
	 * parent ClassLoader.
	 */
	public BWCustomWebAppClassLoader() {

		super();

	}


	/**
	 * Construct a new ClassLoader with no defined repositories and the given
	 * parent ClassLoader.
	 * @param parent
	 */
	public BWCustomWebAppClassLoader(ClassLoader parent) {

		super(parent);

	}

	/**
	 * Set the resources  object from which to load the resources for this
	 * loader, then load the patch jars.
	 *
	 * @param resources
	 */
	@Override
	public void setResources(DirContext resources) {
		super.setResources(resources);
		loadBwPatchesManual();
	}

	private synchronized void loadBwPatchesManual() {

		// Assumes the resources are a ProxyDirContext wrapping a FileDirContext. Any other setup
		// fails here with a ClassCastException.
		ProxyDirContext proxyDir = (ProxyDirContext) super.getResources();
		FileDirContext fileDir = (FileDirContext) proxyDir.getDirContext();

		String[] patchArray = new String[bwPatches.length + 1];

		// The bwpatch.jar in the webapp doc base goes in front of the fixed path. Its Class-Path
		// jars are therefore added, and searched, first.
		patchArray[0] = (new StringBuilder()).append(fileDir.getDocBase())
		.append(File.separator).append("bwpatch.jar").toString();

		for (int i = 1; i <= bwPatches.length; i++) {
			patchArray[i] = bwPatches[i - 1];
		}
		bwPatches = patchArray;

		for (String bwPatch : bwPatches) {
			logger.log(Level.FINER, (new StringBuilder()).append("Applying:")
					.append(bwPatch).toString());
			try {
				File patchFile = new File(bwPatch);
				String classPath = null;

				if (patchFile.canRead()) {
					JarFile patchJar = new JarFile(patchFile);
					Manifest manifest;
					// The jar is opened only to read its manifest and is closed right away. Its
					// own classes are not added.
					try {
						manifest = patchJar.getManifest();
					} finally {
						patchJar.close();
					}
					// Make sure that we have a manifest.
					if (manifest != null) {
						classPath = manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
					} else {
						logger.log(Level.WARNING,
								(new StringBuilder()).append("File ").append(bwPatch)
								.append(" does not have a valid manifest").toString());
					}
				} else {
					logger.log(Level.FINER,
							(new StringBuilder()).append("File ").append(bwPatch)
							.append(" cannot be read").toString());
				}

				if (classPath != null) {
					Vector<String> classPathEntries = new Vector<String>();

					// Only entries preceded by a "file:" token are taken
					StringTokenizer st = new StringTokenizer(classPath.toString(), " ");
					while (st.hasMoreElements()) {
						String e = st.nextToken();
						if (e.equals("file:") && st.hasMoreElements()) {
							e = st.nextToken();
							classPathEntries.addElement(e);
						}
					}

					Iterator<String> it = classPathEntries.iterator();
					while (it.hasNext()) {
						String name = it.next();
						File fileToLoad = new File(name);
						// Missing Class-Path entries are skipped without a log message.
						if (fileToLoad.exists()) {
							logger.log(Level.FINER, (new StringBuilder()).append("Prepending:")
									.append(name).toString());
							try {
								JarFile bwPatchJarFile = new JarFile(fileToLoad);
								addPatchJar(name, bwPatchJarFile, fileToLoad);
							} catch (IOException e) {
								System.out.println(e.getMessage());
							}
						}
					}
				}
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
	}

	synchronized void addPatchJar(String jar, JarFile jarFile, File file) throws IOException {
		// Null arguments and jars that fail validateJarFile are dropped without a message.
		if (jar == null) {
			return;
		} else if (jarFile == null) {
			return;
		} else if (file == null) {
			return;
		} else if (!validateJarFile(file)) {
			jarFile.close();
			return;
		}

		// patchJarFiles and patchJarRealFiles grow together, so index i in one always describes
		// the same jar as index i in the other. Reopening and URL building rely on this.
		JarFile[] result = new JarFile[patchJarFiles.length + 1];
		int i;
		for (i = 0; i < patchJarFiles.length; i++) {
			result[i] = patchJarFiles[i];
		}
		result[patchJarFiles.length] = jarFile;
		patchJarFiles = result;

		File[] result1 = new File[patchJarRealFiles.length + 1];
		for (i = 0; i < patchJarRealFiles.length; i++) {
			result1[i] = patchJarRealFiles[i];
		}
		result1[patchJarRealFiles.length] = file;
		patchJarRealFiles = result1;
		logger.log(Level.FINER, (new StringBuilder()).append(jar).append(" successfully loaded")
				.toString());
	}

	/**
	 * Find specified resource in the local repository, and return a
	 *  object describing it.  If no such resource can be found,
	 * return null.
	 *
	 * @param name Name of the resource to return
	 * @param path Path from which the resource was requested
	 */
	@Override
	protected ResourceEntry findResourceInternal(String name, String path) {
		logger.log(Level.FINEST, (new StringBuilder()).append(
				"findResourceInternal invoked for : ").append(name).append(" path: ").append(
						path).toString());

		// Patch jars are consulted first, so a class or resource found there shadows the webapp's
		// own copy.
		ResourceEntry entry = findPatchResource(name, path);
		if (entry == null) {
			logger.log(Level.FINEST, (new StringBuilder()).append(
					"super.findResourceInternal invoked for : ").append(name).append(" path: ")
					.append(path).toString());
			entry = super.findResourceInternal(name, path);
		} else {
			logger.log(Level.FINER, (new StringBuilder()).append("Found: ").append(name).append(
			" in patch repository").toString());
		}

		return entry;
	}

	/**
	 * Find specified resource in the patch jars, and return a
	 * <code>ResourceEntry</code> describing it.  If no such resource
	 * can be found, return <code>null</code>.
	 *
	 * @param name Name of the resource to return
	 * @param path Path from which the resource was requested
	 * @return ResourceEntry for the required resource
	 */
	protected ResourceEntry findPatchResource(String name, String path) {

		if (!started) {
			logger.log(Level.INFO, "BWCustomWebAppClassLoader.stopped");
			return (null);
		}

		if (name == null) {
			return (null);
		}

		if (path == null) {
			return (null);
		}

		// Check the local resource cache
		ResourceEntry entry = (ResourceEntry) resourceEntries.get(name);
		if (entry != null) {
			return (entry);
		}

		int contentLength = -1;
		InputStream binaryStream = null;
		// The length is read before locking, so only jars present at that moment are searched.
		int jarFilesLength = patchJarFiles.length;
		boolean fileNeedConvert = false;
		JarEntry jarEntry = null;

		synchronized (patchJarFiles) {

			// If the closed jars cannot be reopened, this returns null. The caller then falls back
			// to the normal lookup.
			if (!openPatchJARs()) {
				return (null);
			}

			// The search stops at the first jar that contains the path, so earlier patch jars take
			// precedence.
			for (int i = 0; (entry == null) && (i < jarFilesLength); i++) {

				jarEntry = patchJarFiles[i].getJarEntry(path);

				if (jarEntry != null) {

					entry = new ResourceEntry();
					try {
						entry.codeBase = getURL(patchJarRealFiles[i], false);
						String jarFakeUrl = getURI(patchJarRealFiles[i]).toString();
						jarFakeUrl = "jar:" + jarFakeUrl + "!/" + path;
						entry.source = new URL(jarFakeUrl);
						entry.lastModified = patchJarRealFiles[i].lastModified();
					} catch (MalformedURLException e) {
						return null;
					}
					contentLength = (int) jarEntry.getSize();
					try {
						entry.manifest = patchJarFiles[i].getManifest();
						binaryStream = patchJarFiles[i].getInputStream(jarEntry);
					} catch (IOException e) {
						return null;
					}

					// Extract resources contained in JAR to the workdir
					if (antiJARLocking && !(path.endsWith(".class"))) {
						byte[] buf = new byte[1024];
						File resourceFile = new File(loaderDir, jarEntry.getName());
						if (!resourceFile.exists()) {
							Enumeration entries = patchJarFiles[i].entries();
							while (entries.hasMoreElements()) {
								JarEntry jarEntry2 = (JarEntry) entries.nextElement();
								if (!jarEntry2.isDirectory()
										&& (!jarEntry2.getName().endsWith(".class"))) {
									resourceFile = new File(loaderDir, jarEntry2.getName());
									resourceFile.getParentFile().mkdirs();
									FileOutputStream os = null;
									InputStream is = null;
									try {
										is = patchJarFiles[i].getInputStream(jarEntry2);
										os = new FileOutputStream(resourceFile);
										while (true) {
											int n = is.read(buf);
											if (n <= 0) {
												break;
											}
											os.write(buf, 0, n);
										}
									} catch (IOException e) {
										// Ignore
									} finally {
										try {
											if (is != null) {
												is.close();
											}
										} catch (IOException e) {
											// Ignore
										}
										try {
											if (os != null) {
												os.close();
											}
										} catch (IOException e) {
											// Ignore
										}
									}
								}
							}
						}
					}
				}
			}

			if (entry == null) {
				return (null);
			}

			if (binaryStream != null) {
				int pos = 0;
				byte[] binaryContent = new byte[contentLength];
				try {
					// Reading stops at end of stream or once the buffer is full, since a
					// zero-length read then returns 0.
					while (true) {
						int n = binaryStream.read(binaryContent, pos, binaryContent.length - pos);
						if (n <= 0) {
							break;
						}
						pos += n;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					try {
						binaryStream.close();
					} catch (IOException e) {
						// Ignore
					}
				}
				if (fileNeedConvert) {
					String text = new String(binaryContent, 0, pos);
					try {
						binaryContent = text.getBytes("UTF-8");
					} catch (Exception e) {
						return null;
					}
				}
				entry.binaryContent = binaryContent;

				// The certificates are only available after the JarEntry
				// associated input stream has been fully read
				if (jarEntry != null) {
					entry.certificates = jarEntry.getCertificates();
				}

			}

		}

		// Add the entry in the local resource repository
		synchronized (resourceEntries) {
			// Ensures that all the threads which may be in a race to load
			// a particular class all end up with the same ResourceEntry
			// instance
			ResourceEntry entry2 = (ResourceEntry) resourceEntries.get(name);
			if (entry2 == null) {
				resourceEntries.put(name, entry);
			} else {
				entry = entry2;
			}
		}

		return (entry);

	}

	/**
	 * Reopen the patch JAR files if they have been closed.
	 */
	protected boolean openPatchJARs() {

		logger.log(Level.FINEST, "openPatchJARs invoked");

		// While stopped, this reports success so that callers do not give up.
		if (!started) {
			logger.log(Level.WARNING, "openPatchJARs IGNORED -- component not started");
			return true;
		}

		if (patchJarFiles.length > 0) {
			logger.log(Level.FINE, "openPatchJARs REVIEWING current content");
			lastJarAccessed = System.currentTimeMillis();
			// A null first slot is taken to mean all the jars were closed. Every jar is then
			// reopened from its File. A failure returns false and leaves the jars opened so far in
			// place.
			if (patchJarFiles[0] == null) {
				for (int i = 0; i < patchJarFiles.length; i++) {
					try {
						logger.log(Level.FINE,
								(new StringBuilder()).append(
								"(Re)Initializing patch jar file for index ").append(i).toString());
						patchJarFiles[i] = new JarFile(patchJarRealFiles[i]);
					} catch (IOException e) {
						logger.log(Level.FINE, "Failed to open patch JAR", e);
						return false;
					}
				}
				return true;
			}
		}
		return true;
	}
}
