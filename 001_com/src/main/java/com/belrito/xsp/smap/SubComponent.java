package com.belrito.xsp.smap;

import java.util.HashMap;

/**
 * AppServer SubComponent Java Enum
 * 
 * This enumeration outlines the appserver SubComponents and maps each one between its integer
 * value and a readable label.
 * 
 */
public class SubComponent {

  /**
   * Only one instance exists per constant and equals is not overridden, so comparing with == and
   * with equals gives the same result.
   */
  private int value;

  private String label;

  /**
   * Both maps must stay above the constants. Static initializers run in text order, so the maps
   * must exist before the first constructor call below registers into them. If they were moved
   * after the constants, class loading would fail with a NullPointerException in the constructor.
   */
  private static HashMap<Integer, SubComponent> mapValues = new HashMap<Integer, SubComponent>();

  /**
   * Written only during class initialization. After that, every read sees the complete set of
   * constants without locking.
   */
  private static HashMap<String, SubComponent> mapLabels = new HashMap<String, SubComponent>();

  /*
   * The SubComponent has not been initialized
   */
  public static final SubComponent UNINITIALIZED = new SubComponent(-1, "UNINITIALIZED");

  /*
   * The SubComponent is unspecified
   */
  public static final SubComponent UNSPECIFIED = new SubComponent(0, "Unspecified");

  /*
   * The SubComponent is the process monitor
   */
  public static final SubComponent PROCESSMONITOR = new SubComponent(1, "Processmonitor");

  /*
   * The SubComponent is the web server
   */
  public static final SubComponent WEBSERVER = new SubComponent(2, "Webserver");

  /*
   * The SubComponent is the database
   */
  public static final SubComponent DATABASE = new SubComponent(3, "Database");

  /*
   * The SubComponent is the SIP process
   */
  public static final SubComponent SIP = new SubComponent(4, "Sip");

  /*
   * The SubComponent is the CCP process
   */
  public static final SubComponent CCP = new SubComponent(5, "Ccp");

  /*
   * The SubComponent is the MGCP process
   */
  public static final SubComponent MGCP = new SubComponent(6, "Mgcp");

  /*
   * The SubComponent is the MCP process
   */
  public static final SubComponent MCP = new SubComponent(7, "Mcp");

  /*
   * The SubComponent is the SMTP process
   */
  public static final SubComponent SMTP = new SubComponent(8, "Smtp");

  /*
   * The SubComponent is the POP3 process
   */
  public static final SubComponent POP3 = new SubComponent(9, "Pop3");

  /*
   * The SubComponent is the RTCP process
   */
  public static final SubComponent RTCP = new SubComponent(10, "Rtcp");

  /*
   * The SubComponent is the conferencing process
   */
  public static final SubComponent CONFERENCING = new SubComponent(11, "Conferencing");

  /*
   * The SubComponent is the rtp process
   */
  public static final SubComponent RTP = new SubComponent(12, "Rtp");

  /*
   * The SubComponent is the ivr process
   */
  public static final SubComponent IVR = new SubComponent(13, "Ivr");

  /*
   * The SubComponent is the filesystem
   */
  public static final SubComponent FILESYSTEM = new SubComponent(14, "Filesystem");

  /*
   * The SubComponent is the callp process
   */
  public static final SubComponent CALLP = new SubComponent(15, "Callp");

  /*
   * The SubComponent is the nssynch process
   */
  public static final SubComponent NSSYNCH = new SubComponent(16, "Nssynch");

  /*
   * The SubComponent is the mss process
   */
  public static final SubComponent MSS = new SubComponent(17, "Mss");

  /*
   * The SubComponent is the transevent process
   */
  public static final SubComponent TRANSEVENT = new SubComponent(18, "Transevent");

  /*
   * The SubComponent is the emergency process
   */
  public static final SubComponent EMERGENCY = new SubComponent(19, "Emergency");

  /*
   * The SubComponent is the smap process
   */
  public static final SubComponent SMAP = new SubComponent(20, "Smap");

  /*
   * The SubComponent is the loggingserver process
   */
  public static final SubComponent LOGGINGSERVER = new SubComponent(21, "Loggingserver");

  /*
   * The SubComponent is the nslocation process
   */
  public static final SubComponent NSLOCATION = new SubComponent(22, "Nslocation");

  /*
   * The SubComponent is the ims process
   */
  public static final SubComponent IMS = new SubComponent(23, "Ims");

  /*
   * The SubComponent is the nrs process
   */
  public static final SubComponent NRS = new SubComponent(24, "Nrs");

  /*
   * The SubComponent is the oss process
   */
  public static final SubComponent OSS = new SubComponent(25, "Oss");

  /*
   * The SubComponent is the accounting process
   */
  public static final SubComponent ACCOUNTING = new SubComponent(26, "Accounting");

  /*
   * The SubComponent is the licensing process
   */
  public static final SubComponent LICENSING = new SubComponent(27, "Licensing");

  /*
   * The SubComponent is the ldap process
   */
  public static final SubComponent LDAP = new SubComponent(28, "Ldap");

  /*
   * The SubComponent is the pmreporting process
   */
  public static final SubComponent PMREPORTING = new SubComponent(29, "Pmreporting");

  /*
   * The SubComponent is the smdi process
   */
  public static final SubComponent SMDI = new SubComponent(30, "Smdi");

  /*
   * The SubComponent is the cpedevicemanagement process
   */
  public static final SubComponent CPEDEVICEMANAGEMENT = new SubComponent(31, "Cpedevicemanagement");

  /*
   * The SubComponent is the networkdevicemanagement process
   */
  public static final SubComponent NETWORKDEVICEMANAGEMENT =
      new SubComponent(32, "Networkdevicemanagement");

  /*
   * The SubComponent is the externalauthentication process
   */
  public static final SubComponent EXTERNALAUTHENTICATION =
      new SubComponent(33, "Externalauthentication");

  /*
   * The SubComponent is the liveaudio process
   */
  public static final SubComponent LIVEAUDIO = new SubComponent(34, "Liveaudio");

  /*
   * The SubComponent is the servicepackmigration process
   */
  public static final SubComponent SERVICEPACKMIGRATION = new SubComponent(35, "Servicepackmigration");

  /*
   * The SubComponent is the cap process
   */
  public static final SubComponent CAP = new SubComponent(36, "Cap");

  /*
   * The SubComponent is the openclientserver process
   */
  public static final SubComponent OPENCLIENTSERVER = new SubComponent(37, "Openclientserver");

  /*
   * The SubComponent is the voiceportal process
   */
  public static final SubComponent VOICEPORTAL = new SubComponent(38, "Voiceportal");

  /*
   * The SubComponent is the calllogs process
   */
  public static final SubComponent CALLLOGS = new SubComponent(39, "Calllogs");

  /*
   * The SubComponent is the ocireporting process
   */
  public static final SubComponent OCIREPORTING = new SubComponent(40, "Ocireporting");

  /*
   * The SubComponent is the bcct process
   */
  public static final SubComponent BCCT = new SubComponent(41, "Bcct");

  /*
   * The SubComponent is the diameterserver process
   */
  public static final SubComponent DIAMETERSERVER = new SubComponent(42, "Diameterserver");

  /*
   * The SubComponent is the cms process
   */
  public static final SubComponent CMS = new SubComponent(43, "Cms");

  /*
   * The SubComponent is the taskmonitor process
   */
  public static final SubComponent TASKMONITOR = new SubComponent(44, "Taskmonitor");

  /*
   * The SubComponent is the tcp process
   */
  public static final SubComponent TCP = new SubComponent(45, "Tcp");

  /*
   * The SubComponent is the logging process
   */
  public static final SubComponent LOGGING = new SubComponent(46, "Logging");

  /*
   * The SubComponent is the soap process
   */
  public static final SubComponent SOAP = new SubComponent(47, "Soap");

  /*
   * The SubComponent is the smpp process
   */
  public static final SubComponent SMPP = new SubComponent(48, "Smpp");

  /*
   * The SubComponent is the mm process
   */
  public static final SubComponent MM = new SubComponent(49, "Mm");

  /*
   * The SubComponent is the dns process
   */
  public static final SubComponent DNS = new SubComponent(50, "Dns");

  /*
   * The SubComponent is the diameterfrontnode process
   */
  public static final SubComponent DIAMETERFRONTNODE = new SubComponent(51, "Diameterfrontnode");

  /*
   * The SubComponent is the sh process
   */
  public static final SubComponent SH = new SubComponent(52, "Sh");

  /*
   * The SubComponent is the snmpagent process
   */
  public static final SubComponent SNMPAGENT = new SubComponent(53, "Snmpagent");

  /*
   * The SubComponent is the xsp process
   */
  public static final SubComponent XSP = new SubComponent(54, "Xsp");

  /*
   * The SubComponent is the ps process
   */
  public static final SubComponent PS = new SubComponent(55, "Ps");

  /*
   * The SubComponent is the surveillance process
   */
  public static final SubComponent SURVEILLANCE = new SubComponent(56, "Surveillance");

  /*
   * The SubComponent is the subscribercache process
   */
  public static final SubComponent SUBSCRIBERCACHE = new SubComponent(57, "Subscribercache");

  /*
   * The SubComponent is the trunking process
   */
  public static final SubComponent TRUNKING = new SubComponent(58, "Trunking");

  /*
   * The SubComponent is the mediacontrolchannel process
   */
  public static final SubComponent MEDIACONTROLCHANNEL = new SubComponent(59, "Mediacontrolchannel");

  /*
   * The SubComponent is the configd process
   */
  public static final SubComponent CONFIGD = new SubComponent(60, "Configd");

  /*
   * The SubComponent is the softwaremanager process
   */
  public static final SubComponent SOFTWAREMANAGER = new SubComponent(61, "Softwaremanager");

  /*
   * The SubComponent is the security process
   */
  public static final SubComponent SECURITY = new SubComponent(62, "Security");

  /*
   * The SubComponent is the webcontainer process
   */
  public static final SubComponent WEBCONTAINER = new SubComponent(63, "Webcontainer");

  /*
   * Private constructor keeps components in an enum-like namespace and registers each one in the
   * lookup maps
   */
  private SubComponent(int value, String label) {
    // Every value and every label must be unique. A repeat replaces the earlier entry in its map
    // without any error, so lookups would return the later constant. Registration happens only
    // here, so the maps hold exactly the constants declared in this class.
    this.value = value;
    mapValues.put(value, this);
    this.label = label;
    mapLabels.put(label, this);
  }

  /*
   * Gets the integer value of the component
   */
  public int getValue() {
    return this.value;
  }

  /*
   * Gets the label of the component
   */
  public String getLabel() {
    return this.label;
  }

  /*
   * A static mapping used to match an enum entry to an integer value
   */
  public static SubComponent fromValue(int value) {
    // Returns null for a value with no constant, such as 64 or -2.
    return mapValues.get(new Integer(value));
  }

  /*
   * A static mapping used to match an enum entry to a string label
   */
  public static SubComponent fromLabel(String label) {
    // The label lookup is exact and case-sensitive. "Sip" finds SIP, while "SIP" and "sip" return
    // null, as does a null label.
    return mapLabels.get(label);
  }
}
