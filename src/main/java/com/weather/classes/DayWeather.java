/*
 * Holds one forecast day as plain strings, filled through setters and read back through getters.
 * No field is parsed, checked or given a default, so each getter returns null until its setter has
 * run. Temperatures, precipitation, cloud, wind and the summary stay as the text they were given,
 * so any number formatting belongs to the code that sets or shows them.
 */
package com.weather.classes;

/**
 * One day of the forecast from the weather-summary service.
 */
public class DayWeather {
	/**
	 * day, date and headerDate are independent strings; nothing here keeps them consistent with
	 * each other.
	 */
	private String day;
	private String date;
	private String headerDate;
	private String tempMin;
	private String tempMax;
	private String percipitation;
	private String percipitationRate;
	private String cloud;
	private String wind;
	private String summaryValue;
	private String summaryText;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getHeaderDate() {
		return headerDate;
	}

	public void setHeaderDate(String headerDate) {
		this.headerDate = headerDate;
	}

	public String getTempMin() {
		return tempMin;
	}

	public void setTempMin(String tempMin) {
		this.tempMin = tempMin;
	}

	public String getTempMax() {
		return tempMax;
	}

	public void setTempMax(String tempMax) {
		this.tempMax = tempMax;
	}

	public String getPercipitation() {
		return percipitation;
	}

	public void setPercipitation(String percipitation) {
		this.percipitation = percipitation;
	}

	public String getPercipitationRate() {
		return percipitationRate;
	}

	public void setPercipitationRate(String percipitationRate) {
		this.percipitationRate = percipitationRate;
	}

	public String getCloud() {
		return cloud;
	}

	public void setCloud(String cloud) {
		this.cloud = cloud;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public String getSummaryValue() {
		return summaryValue;
	}

	public void setSummaryValue(String summaryValue) {
		this.summaryValue = summaryValue;
	}

	public String getSummaryText() {
		return summaryText;
	}

	public void setSummaryText(String summaryText) {
		this.summaryText = summaryText;
	}
}
