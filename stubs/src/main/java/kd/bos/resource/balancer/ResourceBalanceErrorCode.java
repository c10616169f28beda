// Stand-in for the platform's resource balancer error codes.
package kd.bos.resource.balancer;

import kd.bos.exception.ErrorCode;

public class ResourceBalanceErrorCode {
	public static final ErrorCode rejectedException = new ErrorCode("rejectedException", "thread pool is full");
}
