/*
 * A holder that DomainLicenseTool.loadLicenseInfo fills through the setters and that
 * AuthenticationComponent reads through DomainLicenseTool's checks.
 */
package brarerix.dextuploadnj;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A domain license as DomainLicenseTool.loadLicenseInfo reads it.
 */
public class DomainLicense {
	private String pid;
	private String sn;
	private int licenseType;
	private int serviceCount;
	/**
	 * Final and without a setter, so services are added through the list that getServices returns.
	 */
	private final List<String> services = new ArrayList<String>();
	/**
	 * The Date is stored and returned as the same object, not as a copy.
	 */
	private Date expired;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public int getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(int licenseType) {
		this.licenseType = licenseType;
	}

	public int getServiceCount() {
		return serviceCount;
	}

	public void setServiceCount(int serviceCount) {
		this.serviceCount = serviceCount;
	}

	/**
	 * Returns the list itself; it is never null.
	 */
	public List<String> getServices() {
		return services;
	}

	public Date getExpired() {
		return expired;
	}

	public void setExpired(Date expired) {
		this.expired = expired;
	}
}
