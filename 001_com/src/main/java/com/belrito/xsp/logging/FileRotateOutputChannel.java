package com.belrito.xsp.logging;

import com.belrito.xsp.logging.configloader.LogManagerConfigurator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

/**
 * This is the file output channel implementation. Message's are written to text
 * based files named with the configured file name prefix, a date string and the
 * ".txt" suffix. The date string has the form yyyy.MM.dd-HH.mm.ss
 * 
 */
public class FileRotateOutputChannel extends OutputChannel
{
    /**
     * The time in milli between attempted to initialize the output channel after it
     * encountered a problem. Currently set to 60 seconds (60,000 milli)
     */
    private static final int FILE_OPEN_ATTEMPT_MIN_DELAY = 60000; // = 60 seconds.

    protected File file;

    /**
     * The fields run from year down to second with fixed widths, so sorting names that share a
     * prefix sorts them by time. SimpleDateFormat keeps state between calls; the calls made
     * through outputMessage hold initLock.
     */
    private final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss");

    protected final boolean APPEND = true;

    /**
     * Full paths of this channel's files, oldest first once initialization has sorted them; the
     * head is deleted first.
     */
    private LinkedList rotationQueue;
    
    
    /**
     * The file name prefix, loaded from configuration.
     */
    private String filePrefix;

    /**
     * The directory which log files are saved.
     */
    private String logDirectory;

    /**
     * Public constructor
     */
    public FileRotateOutputChannel(String relativePath)
    {
        this.relativePath = relativePath;
    }

    public String getName()
    {
        return "File";
    }

    /** The relative path, below the root log directory. */
    private String relativePath;

    /** The suffix to be used on all files **/
    private static final String fileSuffix = ".txt";

    /** The number of files allowed on the file system **/
    private int numberOfFiles = 100;

    /** The max number of bytes allowed in a file ... it rotates when reached **/
    private int numberOfBytesAllowedInFile = 30 * 1024 * 1024;

    /** The number of bytes currently in the file **/
    private int numberOfBytesWritten = 0;

    /**
     * A 'did we open a file flag'. Call the initializeOutputChannel() on the first
     * write.
     */
    private boolean initialized = false;

    /**
     * Guards initialized, the writer, the current file and rotation for outputMessage and
     * closeFile.
     */
    private final Object initLock = new Object();
    
    /** When was the last time we attempting to open a file and initilize ourselves.
     * If it fails, this tells us when it is time to try again.
     */
    protected long       lastInitAttemptTime = 0l; 

    public File getCurrentLogFile()
    {
        return file;
    }

    /**
     * This method initializes the output channel for the implementing class type.
     */
    public void initializeOutputChannel()
    {
        try
        {
            // Rebuilt on every initialization so a retry does not list existing files twice.
            rotationQueue = new LinkedList();
          
            /* Create the startup target directory */
            File dir = new File(logDirectory);
            if (!dir.exists())
            {
                // The result is not checked; if the directory is still missing, list returns null
                // and the failure shows up when the file is opened.
                dir.mkdirs();
            }

            /* Get a list of all the files in the target directory */
            String[] files = dir.list();
            
            /* Filter out only the files which this logger would have generated */
            filterAndAddFilesToQueue(files);

            /*
             * Sort the existing files by name (and thus by date), then open the
             * first new file and add it to the rotation.
             */
            Collections.sort(rotationQueue);
            // Sorting happens before the new file is added, so the new file is always the last
            // entry and the last to be deleted.
            String newFile = openNewFile();

            rotateFile(newFile);
        } catch (Exception e)
        {
            // Failures are only printed; while the writer is null, outputMessage tries again once
            // the retry delay has passed.
            System.out.println(new StringBuilder("***** WARNING ***** Unable to open file: ").append(logDirectory).toString());
            e.printStackTrace();
        }
    }

    public void filterAndAddFilesToQueue(String[] files)
    {
        /* Bail if the listing is null */

        if (files == null)
        {
            return;
        }
        for (int i = 0; i < files.length; i++)
        {
            // Only names in this channel's own layout are considered, so other files in the
            // directory are never deleted.
            if (meetsCritera(files[i]))
            {
                // Once configured, logDirectory always ends in "/", so this yields a full path.
                StringBuffer fName = new StringBuffer(logDirectory);
                fName.append(files[i]);

                /*
                 * Put the filename in the rotation queue, sortable by date
                 */
                rotateFile(fName.toString());
            }
        }
    }

    /**
     * This method is called on shutdown/termination. It flushes and closes the
     * buffered writer. Any failure while closing is ignored.
     */
    public void close()
    {
        try
        {
            flush();
            if (writer != null)
            {
                writer.close();
                writer = null;
            }
        } catch (java.io.IOException io)
        {
        }
    }

    /**
     * This method checks to see if the file may be a file generated by the file
     * appender. We should not rotate a file which we do not know the origin of
     * 
     * @return true if the name matches the prefix, suffix and date layout
     */
    private boolean meetsCritera(String fileName)
    {
        /* First check, if it starts with the file prefix */
        if (!fileName.startsWith(filePrefix))
            return false;

        /* Next, if it ends with the file suffix */
        if (!fileName.endsWith(fileSuffix))
            return false;
        /*
         * Now, just verify the '.' are in the same spots divide the strings on the dot
         * and make sure the similar number of items exist
         */

        StringBuffer tmpName = new StringBuffer(filePrefix);
        // Only the length and dot positions of this reference name are used, not its time. With
        // the prefix "app" both names are 26 characters: 3 for the prefix, 19 for the date and 4
        // for ".txt".
        tmpName.append(fileDateFormat.format(new Date()));
        tmpName.append(fileSuffix);
        String tmpFileName = tmpName.toString();

        if (fileName.length() != tmpFileName.length())
        {
            return false;
        }

        // Starting at 1 skips a dot at index 0. Each pass finds the next dot in both names; the
        // loop ends when neither has another dot, and any difference in count or position rejects
        // the name.
        int dotLocation = 1;
        int tempDot = 1;
        while (dotLocation > 0)
        {
            dotLocation = fileName.indexOf(".", dotLocation);
            tempDot = tmpFileName.indexOf(".", tempDot);
            if (dotLocation != tempDot)
            {
                return false;
            }

            if (dotLocation > 0)
            {
                dotLocation++;
                tempDot++;
            }
        }
        return true;
    }

    /**
     * This method closes the open file writer and clears the current file. It
     * also marks the channel as not initialized.
     */
    protected void closeFile() throws java.io.IOException
    {
        // outputMessage calls this while already holding initLock; Java monitors are reentrant.
        synchronized (initLock)
        {
            if (writer != null)
            {
                flush();
                writer.close();
                writer = null;
                file = null;
            }
            // Cleared even when no writer was open, so the next outputMessage call goes through
            // initialization again.
            initialized = false;
        }
    }

    /**
     * This method deletes the file with the oldFile name. This method should only
     * be called internally
     */
    protected void deleteFile(String oldFile)
    {
        File f = new File(oldFile);
        // The result is ignored; a file that cannot be deleted has still left the queue and is not
        // tried again.
        f.delete();

    }

    /**
     * This method builds a new time-stamped file name, sets the current file and
     * opens a writer on it.
     */
    protected String openNewFile()
    {
        String fileName = getFileName();
        file = new File(fileName);
        try
        {
            // Appending, so a name reused within the same second keeps what was already written
            // to it.
            openFile(fileName, APPEND);
        } catch (IOException e)
        {
            System.out.println(new StringBuilder("***** WARNING ***** Unable to open file: ").append(fileName).toString());
            e.printStackTrace();
        }

        // The name is returned even if opening failed, so it still takes a place in the rotation
        // queue.
        return fileName;
    }

    /**
     * This method actually opens a file and sets the writer if none is open yet.
     */
    protected void openFile(String fileName, boolean append) throws IOException
    {
        // An open writer is kept; callers close the current file first to switch files.
        if (writer == null)
        {
            FileWriter fileWriter = new FileWriter(fileName, append);
            // Output is buffered 4096 chars at a time; flush and close empty the buffer.
            writer = new BufferedWriter(fileWriter, 4096);
        }
    }

    /**
     * This method rotates the file based on the number of files. If the size of the
     * rotateQueue has not been exceeded, the new file is added. If the number of
     * files has been exceeded, the oldest file is deleted. This is a public method
     * so that sub-classes can participate in file location, file naming processes.
     * 
     * @param newFile
     */
    public void rotateFile(String newFile)
    {
        /*
         * While there are more files than allowed, delete the oldest
         */
        while ((rotationQueue.size() > numberOfFiles))
        {
            // The check runs before the add, so the queue can hold numberOfFiles + 1 names; with
            // the default of 100, 101 files remain, the current one included.
            String oldFile = (String)rotationQueue.removeFirst();
            deleteFile(oldFile);
        }
        /*
         * Now just add the new file name
         */
        rotationQueue.addLast(newFile);
    }

    /**
     * This function generates a filename string using the class properties and a
     * generated tag
     */
    private String getFileName()
    {
        /*
         * Create the file name
         */
        Date date = new Date();
        StringBuffer fileName = new StringBuffer();
        fileName.append(logDirectory);
        fileName.append(filePrefix);
        fileName.append(fileDateFormat.format(date));
        fileName.append(fileSuffix);
        return fileName.toString();
    }

    public int outputMessage(Message m) throws IOException
    {
        synchronized (initLock)
        {
            if (!initialized)
            {
                // After a failure, initialization is retried at most once per
                // FILE_OPEN_ATTEMPT_MIN_DELAY (60,000 ms), measured from lastInitAttemptTime.
                if ((System.currentTimeMillis() - lastInitAttemptTime) >= FILE_OPEN_ATTEMPT_MIN_DELAY)
                {
                    lastInitAttemptTime = System.currentTimeMillis();
                    initializeOutputChannel();
                    initialized = (writer != null); //Only initialized once a file is open.
                }
            }
            if (!initialized)
                throw new IOException("Could not initialize rotate output file");
            try
            {
                int messageLength = 0;
                // With no writer the message is dropped and 0 is returned.
                if (writer != null)
                {
                    messageLength = super.outputMessage(m);

                    numberOfBytesWritten += messageLength;

                    // The limit is checked after writing, so a file ends over the limit by up to
                    // one message; with the default of 31,457,280 bytes, the message that crosses
                    // it stays in the old file.
                    if (numberOfBytesAllowedInFile < numberOfBytesWritten)
                    {
                        numberOfBytesWritten = 0;
                        closeFile();
                        String newFile = openNewFile();
                        if (!rotationQueue.contains(newFile))
                            rotateFile(newFile);
                        initialized = (writer != null);
                    }
                }
                return messageLength;
            } catch (IOException ioe)
            {
                // Forces initialization to run again on the next call, subject to the retry delay.
                initialized = false;
                throw ioe;
            }
        }
    }

    @Override
    void setAdditionalConfigurationProperties(Map<LogManagerConfigurator.OutputChannelProperties, String> properties)
    {        
        // The directory property must be present, because endsWith is called on it directly.
        logDirectory = properties.get(LogManagerConfigurator.OutputChannelProperties.DIRECTORY);        
        if (!logDirectory.endsWith("/"))
        {
            logDirectory += "/";
        }
        /*
         * Path to the relative directory that are unique to this appender
         */
        if (relativePath != null)
        {
            // For example, "logs" with relative path "app" becomes "logs/app/".
            logDirectory += relativePath;
        }

        /*
         * Append a '/' to the directory if it does not exist
         */
        if (!logDirectory.endsWith("/"))
        {
            logDirectory += "/";
        }

        // meetsCritera calls startsWith with this value, so it must be set before initialization.
        filePrefix = properties.get(LogManagerConfigurator.OutputChannelProperties.FILE_PREFIX);

        String fileSizeMegsStr = properties.get(LogManagerConfigurator.OutputChannelProperties.FILE_SIZE_MEGS);
        if (fileSizeMegsStr != null)
            numberOfBytesAllowedInFile = ONE_MEG * Integer.parseInt(fileSizeMegsStr);
        
        String numberOfFilesStr = properties.get(LogManagerConfigurator.OutputChannelProperties.NUMBER_OF_FILES);
        if (numberOfFilesStr != null)
            numberOfFiles = Integer.parseInt(numberOfFilesStr);
    }
    
    private static final int ONE_MEG = 1024 * 1024;
}
