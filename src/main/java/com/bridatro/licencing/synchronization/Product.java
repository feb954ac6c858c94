/*
 * Holds a product's identifiers, subscription settings and the captions that mark volume and issue
 * inside a volume/issue string, and derives dates and volume/issue parts from them. Every date
 * method adds one subscription period to a start date, turning the period name into a
 * java.util.Calendar field by reflection in addCalendarUnit. Every volume or issue getter splits a
 * string with parseVolumeIssue, so both captions must be set (non-null) before any of them is
 * called.
 */
package com.bridatro.licencing.synchronization;

import java.util.Calendar;
import java.util.Date;

/* Represents a product on the Publisher side, with its subscription settings
 * and the captions used to read volume/issue strings.
 */
public class Product {
    /**
     * Shared zero-length array; being empty, one instance can serve every caller.
     */
    public static final Product[] EMPTY_ARRAY = new Product[0];

    private String id;
    private String resourceId = null;
    private String originator = null;
    private String description = null;
    /**
     * Name of a java.util.Calendar field such as "month"; all date arithmetic in this class adds
     * one unit of it.
     */
    private String subscriptionPeriod = null;
    private String subscriptionBasis = null;
    private String subscriptionModel = null;
    /**
     * Marker text placed before the volume number in a volume/issue string.
     */
    private String volCaption = null;
    private String issCaption = null;

    public Product (String id, String originator) {
        this.id = id;
        this.originator = originator;
    }

    public String getId() {
        return this.id;
    }

    public void setResourceId(String id) {
        this.resourceId = id;
    }

    public String getResourceId() {
        return this.resourceId;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return this.description;
    }

    public String getOriginator() {
        return this.originator;
    }

    public void setSubscriptionModel(String modelName) {
        this.subscriptionModel = modelName;
    }

    public String getSubscriptionModel() {
        return this.subscriptionModel;
    }

    public void setSubscriptionBasis(String basis) {
        this.subscriptionBasis = basis;
    }

    public String getSubscriptionBasis() {
        return this.subscriptionBasis;
    }

    public void setSubscriptionPeriod(String period) {
        this.subscriptionPeriod = period;
    }

    public String getSubscriptionPeriod() {
        return this.subscriptionPeriod;
    }

    public void setVolumeCaption(String caption) {
        this.volCaption = caption;
    }

    public String getVolumeCaption() {
        return this.volCaption;
    }

    public void setIssueCaption(String caption) {
        this.issCaption = caption;
    }

    public String getIssueCaption() {
        return this.issCaption;
    }

    /**
     * Splits the subscription's content start issue string, not its start volume field; index 0 of
     * the split is the volume.
     */
    public String getStartVolume(Subscription sub) {
        return parseVolumeIssue(sub.getContentStartIssue())[0];
    }

    public String getStartIssue(Subscription sub) {
        return parseVolumeIssue(sub.getContentStartIssue())[1];
    }

    public String getEndVolume(Subscription sub) {
        return parseVolumeIssue(sub.getContentEndIssue())[0];
    }

    public String getEndIssue(Subscription sub) {
        return parseVolumeIssue(sub.getContentEndIssue())[1];
    }

    /**
     * The volume is taken to start on the given date itself; getVolumeEndDate builds on this.
     */
    public Date getVolumeStartDate (Date d) {
        return d;
    }

    public Date getVolumeEndDate (Date d) {
        Date start = getVolumeStartDate(d);
        // One subscription period after the start
        return addCalendarUnit(start, this.getSubscriptionPeriod(), 1, null);
    }

    // The text between the volume caption and the issue caption is the volume,
    // the text after the issue caption is the issue.

	public String parseVolumeNumber(String volumeIssue)
	{   return parseVolumeIssue(volumeIssue)[0];
	}

	public String parseIssueNumber(String volumeIssue)
	{   return parseVolumeIssue(volumeIssue)[1];
	}

    /**
     * Example with captions "Vol." and "No.": for "Vol. 12 No. 3" the volume caption is found at
     * 0, the issue caption is searched from 4 and found at 8, giving " 12 " trimmed to "12" and "
     * 3" trimmed to "3". If either caption is absent, both entries stay null.
     */
    private String[] parseVolumeIssue(String value)
    {
    	String[] volIss = new String[2];

    	int vindex = value.indexOf(getVolumeCaption());
		if (vindex > -1) 
    	{	int iindex = value.indexOf(getIssueCaption(), vindex+getVolumeCaption().length());
    		if (iindex > -1) 
    		{	volIss[0] = value.substring(vindex+getVolumeCaption().length(), iindex).trim();
    			volIss[1] = value.substring(iindex+getIssueCaption().length()).trim();
    		}
    	}
    	return volIss;
    }

    public Date getContentEndDate(Date contentStartDate) {
        // A null start gives a null end; otherwise, with period "month", 15 January gives 15
        // February.
        return (contentStartDate == null) ? null :  addCalendarUnit(contentStartDate, this.getSubscriptionPeriod(), 1, null);
    }

    public Date getAccessEndDate(Date contentStartDate, Date accessStartDate) {
        // The content start takes precedence; the access start is used only when there is no
        // content start, and with neither the result is null.
        Date d = (contentStartDate == null) ? accessStartDate : contentStartDate;
        return ((d == null)) ? null : addCalendarUnit(d, this.getSubscriptionPeriod(), 1, null);
    }


	private Date addCalendarUnit(Date from, String dateUnit, int amount, String rounding) {
		Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        // The unit comes from the subscription period read here; the period must be non-null,
        // since toUpperCase is called on it.
        String field = this.getSubscriptionPeriod();
        try {
        	// Calendar fields in java.util.Calendar are named in capitals, so a subscription period of "year" resolves to Calendar.YEAR
			int unit = (Integer) Calendar.class.getField(field.toUpperCase()).get(null);
			// Calendar.add rolls larger fields over, so adding one month to 31 January gives the
			// last day of February.
			cal.add(unit, amount);
		} catch (NoSuchFieldException e) {
			// An unknown period name is only printed, and the start date is returned unchanged.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    return cal.getTime();
    }

}
