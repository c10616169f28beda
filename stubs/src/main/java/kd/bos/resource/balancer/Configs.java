// Stand-in for the platform's resource balancer switches.
package kd.bos.resource.balancer;

public class Configs {
	public static boolean isWorkFlowResourceBalanceEnable() {
		return Boolean.getBoolean("resource.balancer.workflow");
	}
}
