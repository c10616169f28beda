// Stand-in for the platform's request context: one a thread, made when first asked for.
package kd.bos.context;

public class RequestContext {
	private static final ThreadLocal<RequestContext> current = ThreadLocal.withInitial(RequestContext::new);
	private String tenantId;
	private String accountId;

	public static RequestContext get() {
		return current.get();
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
