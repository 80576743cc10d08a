package com.belrito.xsp.platform;

import com.belrito.xsp.smap.Component;
import com.belrito.xsp.smap.Notification;
import com.belrito.xsp.smap.Severity;
import com.belrito.xsp.smap.SubComponent;
import com.belrito.xsp.smap.client.SmapClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/**
 * if the xsp still licensed, in case it is not, will notify system alert
 *
 */
public class LicensingListener extends TimerTask implements LifecycleListener
{
    //how many days before the expiration date of the license file to raise the alarm
    static final int LICENSE_THRESHOLD = 7;
    
    //the hour of the day to send the alarm for this day, it starts at 0 to 23
    static final int LICENSE_SEND_ALARM_HOUR_OF_DAY = 2; //2am

    //check every 24 hours
    static final long LICENSE_CHECK_PERIOD = 24 * 60 * 60 * 1000;
    
    //license file path
    static final String LICENSE_PATH = "/usr/local/broadworks/bw_base/conf/license.txt"; 

    //expiration date
    private Calendar expiration = null;

    //expiration date string
    private String expirationDate = null;
    
    // timer to send the alert
    Timer licensingExpirationTimer = null; 

    /**
     * This is the only method defined by the LifecycleListener interface.
     * Respond to lifecycle events fired by our associated Tomcat "container".
     * Only the "before_start" and "before_stop" events are processed.
     *
     * @param event The lifecycle event that has occurred
     */
    public void lifecycleEvent(LifecycleEvent event)
    {
        String type = event.getType();

        // Reads the license once at startup. An unreadable file, no matching element, or an
        // unparseable date leaves no timer scheduled.
        if ("before_start".equalsIgnoreCase(type))
        {
            String licenseTxt = readLicense();
            if (licenseTxt != null)
            {
                //: <com.belrito.apm.managedservice.BWLicense applicationServer="appserver.example" connectorID="550e8400-e29b-41d4-a716-446655440000" expirationDate="01/01/2018"> 
                Pattern expirationDatePattern = Pattern.compile("<com.belrito.apm.managedservice.BWLicense[^<>]* expirationDate=\"([^<>]*)\"[^<>]*>", Pattern.DOTALL | Pattern.MULTILINE);
                Matcher matcher = expirationDatePattern.matcher(licenseTxt);
                // Only the first BWLicense element is used, and the attribute must be preceded by
                // a space inside the tag.
                if (matcher.find())
                {
                    expirationDate = matcher.group(1);
                    if (expirationDate != null)
                    {
                        expiration = getExpirationCalDate(expirationDate);
                        if (expiration != null)
                        {
                            // The first alarm is 02:00 on the day LICENSE_THRESHOLD-1 days before
                            // expiry; e.g. expiry 01/10 gives 01/04 02:00, i.e. seven alarm days
                            // up to the expiry date.
                            Calendar timerStart = Calendar.getInstance();
                            timerStart.setTime(expiration.getTime());
                            timerStart.add(Calendar.DAY_OF_MONTH, -1 * (LICENSE_THRESHOLD-1));
                            timerStart.set(Calendar.HOUR_OF_DAY, LICENSE_SEND_ALARM_HOUR_OF_DAY);
                            timerStart.set(Calendar.MINUTE, 0);
                            timerStart.set(Calendar.SECOND, 0);
                            timerStart.set(Calendar.MILLISECOND, 0);
                            Calendar currentTime = Calendar.getInstance();
                            // If that time has passed, move it to 02:00 today, or tomorrow if
                            // 02:00 has already gone. set(y,m,d) keeps the 02:00:00.000 set above;
                            // e.g. started 01/08 15:00 gives 01/09 02:00.
                            if (timerStart.before(currentTime)) //current day is past the starting days, then set the timer in the next day
                            {
                                timerStart.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH));                                    
                                if (currentTime.get(Calendar.HOUR_OF_DAY) >= LICENSE_SEND_ALARM_HOUR_OF_DAY)
                                    timerStart.add(Calendar.DAY_OF_MONTH, 1);
                            } 

                            // Daemon timer, so it does not hold the JVM open. The timer keeps
                            // firing daily after expiry.
                            licensingExpirationTimer = new Timer(true);
                            // A TimerTask can be scheduled only once; a second before_start on
                            // this listener throws IllegalStateException.
                            licensingExpirationTimer.scheduleAtFixedRate(this, timerStart.getTime(), LICENSE_CHECK_PERIOD);
                        }
                    }
                }
            }

        }
        else
        if ("before_stop".equalsIgnoreCase(type)) 
        {
            // After cancel, this task cannot be scheduled again.
            if (licensingExpirationTimer != null)
                licensingExpirationTimer.cancel();            
        }
    }

    private static Calendar getExpirationCalDate(String expDate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        // Non-lenient parsing returns null for dates such as 13/45/2018. Text after a valid date
        // is ignored because parse stops at the ParsePosition.
        sdf.setLenient(false);
        Date d = sdf.parse(expDate, new ParsePosition(0));
        if (d != null)
        {
            Calendar expirationCalDate = Calendar.getInstance();
            expirationCalDate.setTime(d);      
            // HOUR is the 12-hour field; the parsed date is midnight (AM) and the calendar is
            // lenient, so 23 resolves to 23:00 the same day.
            expirationCalDate.set(Calendar.HOUR, 23);
            expirationCalDate.set(Calendar.MINUTE, 59);
            expirationCalDate.set(Calendar.SECOND, 59);
            return expirationCalDate;
        }
        
        return null;
    }

    @Override
    public void run()
    {
        Calendar currentTime = Calendar.getInstance();
        // The name switches to "expired" only after 23:59:59 on the expiry date, so the 02:00
        // alarm on that day still reports "expiring".
        String alarmName = currentTime.after(expiration) ? "bwLicenseFileExpired" : "bwLicenseFileExpiring";
        Notification notification = new Notification(alarmName, Severity.CRITICAL, Component.XTENDEDSERVICESPLATFORM, SubComponent.LICENSING);
        notification.addProblemParameter(expirationDate);
        SmapClient.getSmapClient().sendNotification(notification);            
    }

    //read the license txt from license.txt
    private String readLicense()
    {
        String licenseTxt = null;

        // Returns null when the file is missing or unreadable or a read fails; the content is
        // decoded as UTF-8.
        try
        {
            File license = new File(LICENSE_PATH);
            if (license.canRead())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream((int)license.length());
                FileInputStream in = new FileInputStream(license);
                int nbByteRead = 0;
                byte[] licenseData = new byte[(int) license.length()];
                while ((nbByteRead = in.read(licenseData)) != -1)
                {
                    out.write(licenseData, 0, nbByteRead);
                }
                licenseTxt = out.toString("UTF-8");
                out.close();
                in.close();
            }
        } catch (IOException e)
        {
            System.out.println("Failed to read " + LICENSE_PATH);
        }

        return licenseTxt;
    }

}
