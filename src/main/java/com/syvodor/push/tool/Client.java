/*
 * Declares native TCP calls (connect, send with a ping flag, receive, select, close) plus an
 * app-key init, and loads the lptcpjin library, returning false rather than throwing when it is
 * absent.
 */
package com.syvodor.push.tool;

public class Client {
	public native void LPTcpCloseConnect();

	public static boolean loadNativeLibrary() {
		boolean flag = true;
		try {
			System.loadLibrary("lptcpjin");
		} catch (UnsatisfiedLinkError u) {
			u.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public static native String init0(String appKey);

	public native String LPTcpConnect(String connectServers);

	public native int LPTcpSend(String msg, int isPing);

	public native String LPTcpRecv();

	public native int LPTcpSelect();

}
