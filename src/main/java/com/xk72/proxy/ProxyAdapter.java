/*
 * Abstract ProxyListener base with no members of its own; NoCachingFilter extends it.
 */
package com.xk72.proxy;

public abstract class ProxyAdapter implements ProxyListener {
}
