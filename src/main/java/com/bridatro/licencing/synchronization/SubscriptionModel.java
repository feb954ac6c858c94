/*
 * Holds the settings of one named subscription model: range type, licence type and template
 * licence, content and access start and end rules with their spec values, grace settings and
 * ex-subscriber access flags. Content rules take SubscriptionContentBoundaryRule values with
 * string lists as specs, while access rules take SubscriptionAccessBoundaryRule values with a
 * single end spec. Each boundary also has a flag, true by default, saying whether the
 * subscription's own data is used for it. No rule is applied here; the class only stores settings,
 * which start as null, zero or false apart from those flags.
 */
package com.bridatro.licencing.synchronization;

import com.bridatro.licencing.LicenceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionModel
{
	private String                        modelName              = null;
	private SubscriptionRangeType         rangeType              = null;
	private LicenceType                   licenceType            = null;
	private String                        templateLicenceId      = null;
	/**
	 * True by default, so a model uses subscription data for this boundary unless told otherwise;
	 * the same holds for the other three flags.
	 */
	private boolean                       useSubsDataForContentStart   = true;
	private SubscriptionContentBoundaryRule        contentStartRule       = null;
	/**
	 * Owned list: the setter copies values into it and the getter returns a read-only view, so
	 * outside code cannot change it, though the view shows later sets.
	 */
	private List<String>                  contentStartSpec       = new ArrayList<String>();
	private boolean                       useSubsDataForContentEnd   = true;
	private SubscriptionContentBoundaryRule        contentEndRule         = null;
	private List<String>                  contentEndSpec         = new ArrayList<String>();
	private boolean                       useSubsDataForAccessStart = true;
	private SubscriptionAccessBoundaryRule        accessStartRule        = null;
	private boolean                       useSubsDataForAccessEnd   = true;
	private SubscriptionAccessBoundaryRule        accessEndRule          = null;
	/**
	 * A single string, unlike the list specs kept for content boundaries.
	 */
	private String                  	  accessEndSpec          = null;
	/**
	 * Plain counts, 0 until set; no unit is fixed in this class.
	 */
	private int                           graceDuration          = 0;
	private int                    	      graceIssues            = 0;

	/**
	 * Ex-subscriber access flags, all false until set, reached through the longer-named accessors
	 * below.
	 */
	private boolean                       allowExSubSub          = false;
	private boolean                       allowExSubBack         = false;
	private boolean                       allowExSubGrace        = false;

	/**
	 * Only the name is fixed here and it has no setter; every other setting is filled in through
	 * setters.
	 */
	public SubscriptionModel(String name)
	{
		this.modelName = name;
	}

	@Override
	public String toString()
	{
		// Lists most settings but leaves out the use-subscription-data flags and the ex-subscriber
		// flags, so two models differing only in those print the same.
		StringBuilder sb = new StringBuilder("SubscriptionModel [Name=");
		sb.append(modelName);
		sb.append(",accessEndRule=");
		sb.append(accessEndRule);
		sb.append(",accessEndSpec=");
		sb.append(accessEndSpec);
		sb.append(",accessStartRule=");
		sb.append(accessStartRule);
		sb.append(",contentEndRule=");
		sb.append(contentEndRule);
		sb.append(",contentEndSpec=");
		sb.append(contentEndSpec);
		sb.append(",contentStartRule=");
		sb.append(contentStartRule);
		sb.append(",contentStartSpec=");
		sb.append(contentStartSpec);
		sb.append(",graceDuration=");
		sb.append(graceDuration);
		sb.append(",graceIssues=");
		sb.append(graceIssues);
		sb.append(",licenceType=");
		sb.append(licenceType);
		sb.append(",rangeType=");
		sb.append(rangeType);
		sb.append(",templateLicenceId=");
		sb.append(templateLicenceId);
		sb.append(']');
		return sb.toString();
	}

	public String getName()
	{
		return this.modelName;
	}

	public void setRangeType(SubscriptionRangeType type)
	{
		this.rangeType = type;
	}

	public SubscriptionRangeType getRangeType()
	{
		return this.rangeType;
	}

	public void setUseSubsDataForContentStartRule(boolean value)
	{
		this.useSubsDataForContentStart = value;
	}

	public boolean useSubsDataForContentStartRule()
	{
		return this.useSubsDataForContentStart;
	}

	public void setContentStartRule(SubscriptionContentBoundaryRule rule)
	{
		this.contentStartRule = rule;
	}

	public SubscriptionContentBoundaryRule getContentStartRule()
	{
		return this.contentStartRule;
	}

	public void setContentStartSpec(List<String> values)
	{
		// Clears first, then copies, so order and duplicates of the input are kept; a null list
		// fails in addAll after the clear and leaves the spec empty.
		this.contentStartSpec.clear();
		this.contentStartSpec.addAll(values);
	}

	public List<String> getContentStartSpec()
	{
		// Read-only view over the live list; calling add or remove on it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(this.contentStartSpec);
	}

	public void setUseSubsDataForContentEndRule(boolean value)
	{
		this.useSubsDataForContentEnd = value;
	}

	public boolean useSubsDataForContentEndRule()
	{
		return this.useSubsDataForContentEnd;
	}

	public void setContentEndRule(SubscriptionContentBoundaryRule rule)
	{
		this.contentEndRule = rule;
	}

	public SubscriptionContentBoundaryRule getContentEndRule()
	{
		return this.contentEndRule;
	}

	public void setContentEndSpec(List<String> values)
	{
		// Same replace-by-copy as the start spec, with the same empty result if values is null.
		this.contentEndSpec.clear();
		this.contentEndSpec.addAll(values);
	}

	public List<String> getContentEndSpec()
	{
		return Collections.unmodifiableList(this.contentEndSpec);
	}

	public void setUseSubsDataForAccessStartRule(boolean value)
	{
		this.useSubsDataForAccessStart = value;
	}

	public boolean useSubsDataForAccessStartRule()
	{
		return this.useSubsDataForAccessStart;
	}

	public void setAccessStartRule(SubscriptionAccessBoundaryRule rule)
	{
		this.accessStartRule = rule;
	}

	public SubscriptionAccessBoundaryRule getAccessStartRule()
	{
		return this.accessStartRule;
	}

	public void setUseSubsDataForAccessEndRule(boolean value)
	{
		this.useSubsDataForAccessEnd = value;
	}

	public boolean useSubsDataForAccessEndRule()
	{
		return this.useSubsDataForAccessEnd;
	}

	public void setAccessEndRule(SubscriptionAccessBoundaryRule rule)
	{
		this.accessEndRule = rule;
	}

	public SubscriptionAccessBoundaryRule getAccessEndRule()
	{
		return this.accessEndRule;
	}

	public void setAccessEndSpec(String value)
	{
		this.accessEndSpec = value;
	}

	public String getAccessEndSpec()
	{
		return this.accessEndSpec;
	}

	public void setGraceDuration(int duration)
	{
		this.graceDuration = duration;
	}

	public int getGraceDuration()
	{
		return this.graceDuration;
	}

	public void setGraceIssues(int issues)
	{
		this.graceIssues = issues;
	}

	public int getGraceIssues()
	{
		return this.graceIssues;
	}

	public void setAllowExSubscriberAccessToSubscribedContent(boolean value)
	{
		this.allowExSubSub = value;
	}

	public boolean allowExSubscriberAccessToSubscribedContent()
	{
		return this.allowExSubSub;
	}

	public void setAllowExSubscriberAccessToBackContent(boolean value)
	{
		this.allowExSubBack = value;
	}

	public boolean allowExSubscriberAccessToBackContent()
	{
		return this.allowExSubBack;
	}

	public void setAllowExSubscriberAccessToGraceContent(boolean value)
	{
		this.allowExSubGrace = value;
	}

	public boolean allowExSubscriberAccessToGraceContent()
	{
		return this.allowExSubGrace;
	}

    public LicenceType getLicenceType() {
        return licenceType;
    }

    public void setLicenceType(LicenceType type) {
        this.licenceType = type;
    }

    public String getTemplateLicenceId() {
        return templateLicenceId;
    }

    public void setTemplateLicenceId(String id) {
        this.templateLicenceId = id;
    }


}
