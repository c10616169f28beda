// Stand-in for the platform's data center account.
package kd.bos.dc.api.model;

public class Account {
	private final String accountId;

	public Account(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountId() {
		return accountId;
	}
}
