// Stand-in for the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode cannotLoadBeanClass = new ErrorCode("cannotLoadBeanClass", "{0}");
}
