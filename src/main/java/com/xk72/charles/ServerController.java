/*
 * Operations that ProxyManager needs from a server it controls: start and stop, enabling,
 * priority, SSL decryption, allowed location patterns, throttling and an external proxy.
 * ProxyManager.addController calls applyThrottling, with null when throttling is off, then
 * setExternalProxy, before adding the controller to its set.
 */
package com.xk72.charles;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.net.LocationPattern;
import com.xk72.throttle.ThrottleProvider;

import java.util.Collection;

public interface ServerController {

	boolean isActive();

	void start();

	void stop();

	void applyThrottling(ThrottleProvider provider, ThrottlingConfiguration configuration);

	void setEnabled(boolean enabled);

	boolean isAvailable();

	void setPriority(int priority);

	void setExternalProxy(ExternalProxyConfiguration configuration);

	int getConnectionCount();

	void setSsldecryption(boolean sslDecryption);

	void addAllowedLocations(Collection<? extends LocationPattern> allowedLocations);

	void removeAllowedLocations(Collection<? extends LocationPattern> allowedLocations);

}
