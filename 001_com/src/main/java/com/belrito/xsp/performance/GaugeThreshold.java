/*
 * Holds one gauge threshold as a mutable bean of eight nullable fields with plain getters and
 * setters. Where the counter threshold has initial, offset and current values, this class has low
 * and high notify levels. The control and severity codes match the counter threshold's. No code
 * here checks that notifyLow is below notifyHigh, or that the fields hold these codes.
 */
package com.belrito.xsp.performance;

public class GaugeThreshold {
	
    // Control values
	public static final Long CTRL_INACTIVE = Long.valueOf(0);
    public static final Long CTRL_ACTIVE = Long.valueOf(1);
    public static final Long CTRL_DELETE = Long.valueOf(2);
    public static final Long CTRL_CREATE = Long.valueOf(3);
    public static final Long CTRL_INVALID = Long.valueOf(4);
    
	// Severity values
    public static final int SEV_INFORMATIONAL = 0;
    public static final int SEV_LOW = 1;
    public static final int SEV_MEDIUM = 2;
    public static final int SEV_HIGH = 3;
    public static final int SEV_CRITICAL = 4;
    
    // Flags used to specify particular values
    public static final int COL_ALL = 0xFFFF;
    /**
     * Column flags are single bits combined with |. From bit 3 on, their positions differ from the
     * counter threshold's: here bit 5 is COL_SEVERITY, but CounterThreshold uses it for
     * COL_CURRENT_VALUE, so flags from the two classes must not be mixed.
     */
    public static final int COL_INDEX = 1<<0;
    public static final int COL_DESCRIPTION = 1<<1;
    public static final int COL_NAME = 1<<2;
    public static final int COL_NOTIFY_LOW = 1<<3;
    public static final int COL_NOTIFY_HIGH = 1<<4;
    public static final int COL_SEVERITY = 1<<5;
    public static final int COL_CONTROL = 1<<6;
    
	private Integer uid;
	private Long index;
	private String description;
	private String name;
	private Long notifyLow;
	private Long notifyHigh;
	private Long severity;
	private Long control;
	
	
	public Integer getUid() { return(uid); }
	public void setUid(Integer val) { uid = val; }
	
	public Long getIndex() { return(index); }
	public void setIndex(Long val) { index = val; }
	
	public String getDescription() { return(description); }
	public void setDescription(String val) { description = val; }
	
	public String getName() { return(name); }
	public void setName(String val) { name = val; }
	
	public Long getNotifyLow() { return(notifyLow); }
	public void setNotifyLow(Long val) { notifyLow = val; }
	
	public Long getNotifyHigh() { return(notifyHigh); }
	public void setNotifyHigh(Long val) { notifyHigh = val; }
	
	public Long getSeverity() { return(severity); }
	public void setSeverity(Long val) { severity = val; }
	
	public Long getControl() { return(control); }
	public void setControl(Long val) { control = val; }
	
	
	
}
