/*
 * Mutable holder for one interface record with seven string properties, each set and read through
 * a plain setter and getter. Every property stays null until its setter is called.
 */
package com.soltevo.offtap.data;

/**
 * Overrides no equals, hashCode or toString, so those behave exactly as the parent type defines
 * them.
 */
public class NtapFcInterface extends NtapObject{
	private String currentNode;
	private String currentPort;
	private String interfaceName;
	private String nodeName;
	private String portAddress;
	private String portName;
	private String vserverName;
	
	public String getCurrentNode() {
		return currentNode;
	}
	
	public void setCurrentNode(String currentNode) {
		this.currentNode = currentNode;
	}
	
	public String getCurrentPort() {
		return currentPort;
	}
	
	public void setCurrentPort(String currentPort) {
		this.currentPort = currentPort;
	}
	
	public String getInterfaceName() {
		return interfaceName;
	}
	
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}
	
	public String getNodeName() {
		return nodeName;
	}
	
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
	public String getPortAddress() {
		return portAddress;
	}
	
	public void setPortAddress(String portAddress) {
		this.portAddress = portAddress;
	}
	
	public String getPortName() {
		return portName;
	}
	
	public void setPortName(String portName) {
		this.portName = portName;
	}
	
	public String getVserverName() {
		return vserverName;
	}
	
	/**
	 * Like every setter here, stores the value without validation, so null or empty names are
	 * accepted as given.
	 */
	public void setVserverName(String vserverName) {
		this.vserverName = vserverName;
	}
}
