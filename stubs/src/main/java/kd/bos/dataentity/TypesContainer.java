// Stand-in for the platform's type registry: classes by name from the thread's class loader.
package kd.bos.dataentity;

public class TypesContainer {
	public static Class<?> getOrRegister(String name) {
		try {
			return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("type not found: " + name, e);
		}
	}

	public static <T> T createInstance(Class<T> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + cls.getName(), e);
		}
	}
}
