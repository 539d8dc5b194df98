package com.evvato.library;

public class IP {
	private String ip;
	private long lastErr;
	public IP(String ip) {
		this.ip = ip;
	}
	public String getIp() {
		return ip;
	}
	// alive when no error was recorded or the last one is older than 20 seconds
	public boolean isAlive(){
		if(lastErr<0||lastErr+1000*20<System.currentTimeMillis()){
			return true;
		}
		else{
			return false;
		}
	}
	/**
	 * Marks this address as not alive for the next 20 seconds.
	 */
	public void setErr(){
		lastErr=System.currentTimeMillis();
	}

}
