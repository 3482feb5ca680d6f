/*
 * A proxy listener that takes new settings through update and gives its place among listeners
 * through getOrder.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyListener;

public interface CharlesToolFilter extends ProxyListener {

	void update(Configuration configuration);

	int getOrder();

}
