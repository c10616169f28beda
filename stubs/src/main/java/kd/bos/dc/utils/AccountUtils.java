// Stand-in for the platform's account list: the comma list of system property dc.accounts.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
	public static List<Account> getAllAccountsOfCurrentEnv() {
		List<Account> accounts = new ArrayList<>();
		for (String id : System.getProperty("dc.accounts", "").split(",", -1)) {
			accounts.add(new Account(id.trim()));
		}
		return accounts;
	}
}
