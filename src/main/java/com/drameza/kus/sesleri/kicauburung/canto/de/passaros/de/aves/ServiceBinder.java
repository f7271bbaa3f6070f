package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. It holds the service weakly, so a client that keeps the
 * binder does not keep the service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
