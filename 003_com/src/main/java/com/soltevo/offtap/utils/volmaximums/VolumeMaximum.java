/*
 * JAXB fills this class by field access from the volumemaximums root element, building
 * ontapReleases from the ontaprelease children. The list is kept and returned as the same
 * reference, so callers read and change the live list.
 */
package com.soltevo.offtap.utils.volmaximums;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of volumemaximums.xml: one ontaprelease element per release.
 */
@XmlRootElement(name = "volumemaximums")
@XmlAccessorType(XmlAccessType.FIELD)
public class VolumeMaximum implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "ontaprelease")
	private List<OntapRelease> ontapReleases;

	public VolumeMaximum() {
	}

	public List<OntapRelease> getOntapReleases() {
		return ontapReleases;
	}

	public void setOntapReleases(List<OntapRelease> ontapReleases) {
		this.ontapReleases = ontapReleases;
	}
}
