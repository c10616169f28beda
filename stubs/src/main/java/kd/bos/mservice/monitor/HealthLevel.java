// Stand-in for the platform's health levels.
package kd.bos.mservice.monitor;

public enum HealthLevel {
	HEALTHY(0), WARNING(1), ERROR(2);

	private final int level;

	HealthLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
