/*
 * Two projects kept side by side in one file for comparison, stamped with the file and
 * application versions and the time it was saved. The projects are kept in their own folders of
 * the file, so only the stamps are written with the analogy itself.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.ftp.AdcVersionId;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Date;

@XmlRootElement(name = "Analogy")
public class ProjectAnalogy {

	private AdcVersionId version;
	private AdcVersionId appVersionId;
	private Date saveTime;
	private AdcProject project1;
	private AdcProject project2;

	@XmlElement
	public AdcVersionId getVersion() {
		return version;
	}

	public void setVersion(AdcVersionId version) {
		this.version = version;
	}

	@XmlElement
	public AdcVersionId getAppVersionId() {
		return appVersionId;
	}

	public void setAppVersionId(AdcVersionId appVersionId) {
		this.appVersionId = appVersionId;
	}

	@XmlElement
	public Date getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(Date saveTime) {
		this.saveTime = saveTime;
	}

	public void initProjects(AdcProject project1, AdcProject project2) {
		this.project1 = project1;
		this.project2 = project2;
	}

	@XmlTransient
	public AdcProject getProject1() {
		return project1;
	}

	@XmlTransient
	public AdcProject getProject2() {
		return project2;
	}
}
