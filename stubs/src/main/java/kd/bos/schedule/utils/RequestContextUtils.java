// Stand-in for the schedule's request context helper: the message's tenant and account.
package kd.bos.schedule.utils;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.MessageInfo;

public class RequestContextUtils {
	public static void fillContext(MessageInfo message, RequestContext rc) {
		rc.setTenantId(message.getTenantId());
		rc.setAccountId(message.getAccountId());
	}
}
