package com.lannebex.vdc;

public class LogEvent {

	private String header;
	private String name;
	private long timestamp;
	private String[] properties;
	private boolean checked;
	private Object result;
	
	/**
	 * The result starts as null.
	 */
	public LogEvent(String name, long timestamp, String[] properties) {
		this(name, timestamp, properties, (Object)null);
	}
	
	public LogEvent(String name, long timestamp, String[] properties, Object result) {
		this.name = name;
		this.timestamp = timestamp;
		
		// The caller's array is copied, and null becomes an empty array, so properties is never
		// null.
		if (properties != null)
			this.properties = properties.clone();
		else this.properties = new String[0];
		
		this.result = result;
	}
	
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Returns the held array itself, not a copy.
	 */
	public String[] getProperties() {
		if (properties == null) 
			properties = new String[0];
		
		return properties;
	}

	public void setProperties(String[] properties) {
		if (properties != null)
			this.properties = properties.clone();
		else this.properties = new String[0];
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public Object getResult() {
		return result;
	}

	/**
	 * Only a Monitor.Status can be set here, although the constructor accepts any Object.
	 */
	public void setResult(Monitor.Status result) {
		this.result = result;
	}
}
