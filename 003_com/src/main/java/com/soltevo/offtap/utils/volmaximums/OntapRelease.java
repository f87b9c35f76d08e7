package com.soltevo.offtap.utils.volmaximums;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One release in volumemaximums.xml, named "generation.major" (e.g. "8.1") in its release
 * attribute, with a storagecontroller element per platform.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OntapRelease implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String release;

	@XmlElement(name = "storagecontroller")
	private List<StorageController> storageControllers;

	public OntapRelease() {
	}

	public String getRelease() {
		return release;
	}

	public List<StorageController> getStorageControllers() {
		return storageControllers;
	}
}
