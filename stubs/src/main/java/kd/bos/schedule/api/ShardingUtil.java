// Stand-in for the schedule API's broadcast shard of the running thread.
package kd.bos.schedule.api;

public class ShardingUtil {
	private static final ThreadLocal<BroadcastVO> broadcastVO = new ThreadLocal<>();

	public static void setBroadcastVO(BroadcastVO vo) {
		broadcastVO.set(vo);
	}

	public static BroadcastVO getBroadcastVO() {
		return broadcastVO.get();
	}

	public static class BroadcastVO {
		private final int index;
		private final int total;

		public BroadcastVO(int index, int total) {
			this.index = index;
			this.total = total;
		}

		public int getIndex() {
			return index;
		}

		public int getTotal() {
			return total;
		}
	}
}
