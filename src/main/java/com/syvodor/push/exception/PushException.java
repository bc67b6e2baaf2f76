package com.syvodor.push.exception;

/**
 * 推送环境检查失败
 */
public class PushException extends Exception {

	public PushException(String message) {
		super(message);
	}
}
