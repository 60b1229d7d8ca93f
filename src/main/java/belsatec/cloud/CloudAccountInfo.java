/*
 * Plain data holder for a cloud account's user email, order status and used and maximum storage in
 * bytes. It is filled through the four-argument constructor or the setters.
 */
package belsatec.cloud;

public class CloudAccountInfo {
	
	/**
	 * Intended values for orderStatus; nothing in this class limits the field to them.
	 */
	public static final int ORDER_STATUS_INACTIVE = 0;
	public static final int ORDER_STATUS_ACTIVE = 1;
	
	private String userEmail;
	private int orderStatus;
	/**
	 * As int values, the byte counts stop at 2,147,483,647 bytes, about 2 GiB.
	 */
	private int usedSpaceBytes;
	private int maxSpaceBytes;
	
	public CloudAccountInfo() {
		
	}
	
	public CloudAccountInfo(String userEmail, int orderStatus,
			int usedSpaceBytes, int maxSpaceBytes) {
		this.userEmail = userEmail;
		this.orderStatus = orderStatus;
		this.usedSpaceBytes = usedSpaceBytes;
		this.maxSpaceBytes = maxSpaceBytes;
	}
	
	public String getUserEmail() {
		return userEmail;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	public int getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
	public int getUsedSpaceBytes() {
		return usedSpaceBytes;
	}
	public void setUsedSpaceBytes(int usedSpaceBytes) {
		this.usedSpaceBytes = usedSpaceBytes;
	}
	public int getMaxSpaceBytes() {
		return maxSpaceBytes;
	}
	public void setMaxSpaceBytes(int maxSpaceBytes) {
		this.maxSpaceBytes = maxSpaceBytes;
	}

}
