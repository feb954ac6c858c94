/*
 * Holds one customer subscription: identity fields fixed by the constructor, settable content and
 * access boundaries kept as dates and volume/issue strings, and a map of extra named properties.
 * Product reads the content start and end issue strings to split out volume and issue numbers.
 * toString formats every field into one readable line.
 */
package com.bridatro.licencing.synchronization;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/* Represents a customer subscription from the Publisher side
 */
public class Subscription
{
	/**
	 * Shared zero-length array; being empty, one instance can serve every caller.
	 */
	public static final Subscription[] EMPTY_ARRAY = new Subscription[0];

	private String		 id							= null;
	private String		 resourceId					= null;
	/**
	 * Holds the model's name as text, not a SubscriptionModel object.
	 */
	private String		 subsModel					= null;
	/**
	 * Created once per instance; getAdditionalProperties returns this same map, so changes made
	 * through it change the subscription.
	 */
	private Map<String,String> properties			= new HashMap<String,String>();

	private String		   originator			= null;
	private Date		   contentStartDate		= null;
	private String		   contentStartVolume	= null;
	/**
	 * Full volume/issue string that Product splits with its captions, e.g. "Vol. 12 No. 3" with
	 * captions "Vol." and "No.".
	 */
	private String		   contentStartIssue	= null;
	private Date		   contentEndDate		= null;
	private String		   contentEndVolume		= null;
	private String		   contentEndIssue		= null;
	private Date           accessStartDate		= null;
	private Date           accessEndDate 		= null;


	public Subscription(String id, String resourceId, String originator, String subsModel)
	{
		this.id			= id;
		this.resourceId	= resourceId;
		this.originator	= originator;
		this.subsModel	= subsModel;
	}


	@Override
	public String toString()
	{
		// MessageFormat prints null arguments as "null" and formats dates with the default locale.
		String contentRange = MessageFormat.format("[StartDate={0}, StartVolume/Issue={1}/{2}, EndDate={3}, EndVolume/Issue={4}/{5}]", contentStartDate, contentStartVolume, contentStartIssue, contentEndDate, contentEndVolume, contentEndIssue);
		String accessRange = MessageFormat.format("[StartDate={0}, EndDate={1}]", accessStartDate, accessEndDate);
		return MessageFormat.format("{0}: [id={1}, ACSResource={2}, SubsModel={3}, Originator={4}, ContentRange={5}, AccessRange={6}]"
				                    , this.getClass().getName(), id, resourceId, subsModel, originator, contentRange, accessRange);
	}


	public String getId()
	{   return this.id;
	}

	public String getResourceId()
	{   return this.resourceId;
	}


	public String getOriginator()
	{   return this.originator;
	}

	public String getSubscriptionModelName()
	{   return this.subsModel;
	}


	public Date getContentStartDate()
	{   return this.contentStartDate;
	}

	public void setContentStartDate(Date d)
	{   this.contentStartDate = d;
	}


    public Date getContentEndDate()
    {   return this.contentEndDate;
    }

    public void setContentEndDate(Date d)
    {   this.contentEndDate = d;
    }


    public String getContentStartVolume()
	{   return this.contentStartVolume;
	}

	public void setContentStartVolume(String volume)
	{   this.contentStartVolume = volume;
	}

	public String getContentStartIssue()
    {   return this.contentStartIssue;
    }

	public void setContentStartIssue(String issue)
    {   this.contentStartIssue = issue;
    }


	public String getContentEndVolume()
	{   return this.contentEndVolume;
	}

	public void setContentEndVolume(String volume)
	{   this.contentEndVolume = volume;
	}

	public String getContentEndIssue()
    {   return this.contentEndIssue;
    }

	public void setContentEndIssue(String issue)
    {   this.contentEndIssue = issue;
    }


	public Date getAccessStartDate()
	{   return this.accessStartDate;
	}

	public void setAccessStartDate(Date d)
	{   this.accessStartDate = d;
	}

	public Date getAccessEndDate()
    {   return this.accessEndDate;
    }

	public void setAccessEndDate(Date d)
    {   this.accessEndDate = d;
    }


	public Map<String,String> getAdditionalProperties()
	{	return this.properties;
	}


	/**
	 * HashMap put replaces any earlier value stored under the same name.
	 */
	public void setAdditionalProperty(String name, String value)
	{	this.properties.put(name,value);
	}


}
