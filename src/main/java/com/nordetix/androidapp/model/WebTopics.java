/*
 * Plain data holder for one topic record: a numeric id and type id plus a name, intro, start and
 * end dates, two banner strings and a creation date. Either build it empty and fill it through the
 * setters, or pass every field to the nine-argument constructor. No method checks, parses or
 * converts any value.
 */
package com.nordetix.androidapp.model;

public class WebTopics {
	private int TopicsID;
	private int TopicsTypeID;
	private String TopicsName;
	private String TopicsIntro;
	/**
	 * Start and end dates are held as raw strings; nothing here parses or compares them, so their
	 * format is whatever the producer supplies.
	 */
	private String TopicsStartDate;
	private String TopicsEndDate;
	private String PhoneBanner;
	private String LocationBanner;
	private String CreateDate;

	public WebTopics() {

	}

	/**
	 * Arguments map one to one onto the fields in declaration order; null strings are stored as
	 * given.
	 */
	public WebTopics(int topicsID, int topicsTypeID, String topicsName,
			String topicsIntro, String topicsStartDate, String topicsEndDate,
			String PhoneBanner,String LocationBanner,String CreateDate) {
		this.TopicsID = topicsID;
		this.TopicsTypeID = topicsTypeID;
		this.TopicsName = topicsName;
		this.TopicsIntro = topicsIntro;
		this.TopicsStartDate = topicsStartDate;
		this.TopicsEndDate = topicsEndDate;
		// The this prefix is required here because these parameters share the field names; without
		// it each assignment would write the parameter to itself and leave the field null.
		this.PhoneBanner = PhoneBanner;
		this.LocationBanner=LocationBanner;
		this.CreateDate=CreateDate;
	}

	public int getTopicsID() {
		return TopicsID;
	}

	public void setTopicsID(int topicsID) {
		TopicsID = topicsID;
	}

	public int getTopicsTypeID() {
		return TopicsTypeID;
	}

	public void setTopicsTypeID(int topicsTypeID) {
		TopicsTypeID = topicsTypeID;
	}

	public String getTopicsName() {
		return TopicsName;
	}

	public void setTopicsName(String topicsName) {
		TopicsName = topicsName;
	}

	public String getTopicsIntro() {
		return TopicsIntro;
	}

	public void setTopicsIntro(String topicsIntro) {
		TopicsIntro = topicsIntro;
	}

	public String getTopicsStartDate() {
		return TopicsStartDate;
	}

	public void setTopicsStartDate(String topicsStartDate) {
		TopicsStartDate = topicsStartDate;
	}

	public String getTopicsEndDate() {
		return TopicsEndDate;
	}

	public void setTopicsEndDate(String topicsEndDate) {
		TopicsEndDate = topicsEndDate;
	}

	public void setPhoneBanner(String phoneBanner) {
		PhoneBanner = phoneBanner;
	}

	public String getPhoneBanner() {
		return PhoneBanner;
	}

    public String getLocationBanner() {
        return LocationBanner;
    }

    public void setLocationBanner(String locationBanner) {
        LocationBanner = locationBanner;
    }

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}
}
