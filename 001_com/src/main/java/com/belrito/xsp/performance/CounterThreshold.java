/*
 * Holds one counter threshold as a mutable bean: nine nullable fields, each with a plain getter
 * and setter, and a toString that prints them all. The constants give the codes for the control
 * and severity fields and bit flags that pick columns. Nothing in this class checks or applies
 * them, so the caller must keep the fields within these codes.
 */
package com.belrito.xsp.performance;

public class CounterThreshold {
	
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
    
    // Flags used to specify which columns to use
    public static final int COL_ALL = 0xFFFF;
    /**
     * Each column flag is one bit, so flags combine with |; for example COL_NAME | COL_SEVERITY is
     * 4 | 64 = 68. COL_ALL sets bits 0 to 15, which covers all eight flags.
     */
    public static final int COL_INDEX = 1<<0;
    public static final int COL_DESCRIPTION = 1<<1;
    public static final int COL_NAME = 1<<2;
    public static final int COL_INITIAL_VALUE = 1<<3;
    public static final int COL_OFFSET_VALUE = 1<<4;
    public static final int COL_CURRENT_VALUE = 1<<5;
    public static final int COL_SEVERITY = 1<<6;
    public static final int COL_CONTROL = 1<<7;
    
	private Integer uid;
	private Long index;
	private String description;
	private String name;
	private Long initialValue;
	private Long offsetValue;
	private Long currentValue;
	/**
	 * Severity is a Long while the SEV_ constants are int, so box a constant first, as
	 * Long.valueOf(SEV_HIGH), before comparing it with equals().
	 */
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
	
	public Long getInitialValue() { return(initialValue); }
	public void setInitialValue(Long val) { initialValue = val; }
	
	public Long getOffsetValue() { return(offsetValue); }
	public void setOffsetValue(Long val) { offsetValue = val; }
	
	public Long getCurrentValue() { return(currentValue); }
	public void setCurrentValue(Long val) { currentValue = val; }
	
	public Long getSeverity() { return(severity); }
	public void setSeverity(Long val) { severity = val; }
	
	public Long getControl() { return(control); }
	public void setControl(Long val) { control = val; }
	
	
	/**
	 * Prints every field as name=value pairs joined by "; " in a fixed order, with null for any
	 * unset field.
	 */
	public String toString() {
		String str = "description=" + description + "; " +
					 "uid=" + uid + "; " +
					 "index=" + index + "; " +
		             "name=" + name + "; " +
					 "initialValue=" + initialValue + "; " +
					 "offsetValue=" + offsetValue + "; " +
					 "currentValue=" + currentValue + "; " +
					 "severity=" + severity + "; " +
					 "control=" + control;
		return(str);
	}
	
	
}
