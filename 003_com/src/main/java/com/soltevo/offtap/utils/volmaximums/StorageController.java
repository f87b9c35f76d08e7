/*
 * Holds one platform's volume size limits as bound from XML by JAXB, with the platform name as an
 * attribute and four limits as element text kept as strings. toNtapVolumeMaximums turns those
 * strings into an NtapVolumeMaximums, converting each limit that is present from gigabytes to
 * bytes through Size.convert.
 */
package com.soltevo.offtap.utils.volmaximums;

import com.soltevo.offtap.Size;
import com.soltevo.offtap.data.NtapVolumeMaximums;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * FIELD access makes JAXB read and write the private fields directly, so the accessors below are
 * not used for binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StorageController implements Serializable {
	private static final long serialVersionUID = -8198106223966407680L;

	@XmlAttribute
	private String platform;

	@XmlElement
	private String max32bitdensevol;

	@XmlElement
	private String max32bitdensesharedvol;

	@XmlElement
	private String max64bitdensevol;

	@XmlElement
	private String max64bitdensesharedvol;

	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling.
	 */
	public StorageController() {
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getMax32bitdensevol() {
		return max32bitdensevol;
	}

	public void setMax32bitdensevol(String max32bitdensevol) {
		this.max32bitdensevol = max32bitdensevol;
	}

	public String getMax32bitdensesharedvol() {
		return max32bitdensesharedvol;
	}

	public void setMax32bitdensesharedvol(String max32bitdensesharedvol) {
		this.max32bitdensesharedvol = max32bitdensesharedvol;
	}

	public String getMax64bitdensevol() {
		return max64bitdensevol;
	}

	public void setMax64bitdensevol(String max64bitdensevol) {
		this.max64bitdensevol = max64bitdensevol;
	}

	public String getMax64bitdensesharedvol() {
		return max64bitdensesharedvol;
	}

	public void setMax64bitdensesharedvol(String max64bitdensesharedvol) {
		this.max64bitdensesharedvol = max64bitdensesharedvol;
	}

	public NtapVolumeMaximums toNtapVolumeMaximums() {
		NtapVolumeMaximums volumeMaximums = new NtapVolumeMaximums();

		// A missing element leaves its field null, so that limit is skipped and stays unset on the
		// result. Text that is not a plain integer, such as "16 " or "1.5", makes Long.parseLong
		// throw NumberFormatException, which is not caught here.
		if (getMax32bitdensevol() != null) {
			volumeMaximums.setMax32BitDenseVolumeSize(Size.convert(Long.parseLong(getMax32bitdensevol()), Size.GIGABYTE, Size.BYTE));
		}

		if (getMax32bitdensesharedvol() != null) {
			volumeMaximums.setMax32BitDenseSharedVolumeSize(Size.convert(Long.parseLong(getMax32bitdensesharedvol()), Size.GIGABYTE, Size.BYTE));
		}

		if (getMax64bitdensevol() != null) {
			volumeMaximums.setMax64BitDenseVolumeSize(Size.convert(Long.parseLong(getMax64bitdensevol()), Size.GIGABYTE, Size.BYTE));
		}

		if (getMax64bitdensesharedvol() != null) {
			volumeMaximums.setMax64BitDenseSharedVolumeSize(Size.convert(Long.parseLong(getMax64bitdensesharedvol()), Size.GIGABYTE, Size.BYTE));
		}

		return volumeMaximums;
	}
}
