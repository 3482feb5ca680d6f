/*
 * Marker type for per-tool settings kept in CharlesConfiguration's tool map; it declares no
 * methods.
 */
package com.xk72.charles.config;

public interface Configuration {
}
