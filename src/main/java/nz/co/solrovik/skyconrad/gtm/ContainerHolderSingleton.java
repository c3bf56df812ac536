/*
 * Keeps one Tag Manager ContainerHolder in a static field shared process-wide; getContainerHolder
 * returns null until setContainerHolder stores one.
 */
package nz.co.solrovik.skyconrad.gtm;

import com.google.android.gms.tagmanager.ContainerHolder;

@SuppressWarnings("ALL")
public class ContainerHolderSingleton {

	private static ContainerHolder containerHolder;

	private ContainerHolderSingleton() {
	}

	public static ContainerHolder getContainerHolder() {
		return containerHolder;
	}

	public static void setContainerHolder(ContainerHolder c) {
		containerHolder = c;
	}
}
