/*
 * Carries one alert or push message as the service's XML text gave it, with each field a string
 * that stays null when its element is absent. polyPoints starts as an empty list and has no
 * setter, so the parser fills it through getPolyPoints().
 */
package com.weather.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * A warning or a push message (type "V:PUSH") from the alerts service.
 */
public class Warning {
	private String wwType;
	private String wwMessageId;
	/** "MM-dd-yyyy HH:mm:ss" */
	private String wwDatetime;
	private String wwMessage;
	/** "true" or "false", for push messages */
	private String hasBeenRead;
	/**
	 * Callers add to the returned list itself; a warning without Point elements keeps it empty.
	 */
	private List<PolyPoints> polyPoints = new ArrayList<PolyPoints>();

	public String getWwType() {
		return wwType;
	}

	public void setWwType(String wwType) {
		this.wwType = wwType;
	}

	public String getWwMessageId() {
		return wwMessageId;
	}

	public void setWwMessageId(String wwMessageId) {
		this.wwMessageId = wwMessageId;
	}

	public String getWwDatetime() {
		return wwDatetime;
	}

	public void setWwDatetime(String wwDatetime) {
		this.wwDatetime = wwDatetime;
	}

	public String getWwMessage() {
		return wwMessage;
	}

	public void setWwMessage(String wwMessage) {
		this.wwMessage = wwMessage;
	}

	public String getHasBeenRead() {
		return hasBeenRead;
	}

	public void setHasBeenRead(String hasBeenRead) {
		this.hasBeenRead = hasBeenRead;
	}

	public List<PolyPoints> getPolyPoints() {
		return polyPoints;
	}
}
