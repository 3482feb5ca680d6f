/*
 * Takes one result; MainWindow passes a new MapLocalMapping to the one that MapLocalTool gives.
 */
package com.xk72.charles.gui.lib;

public interface ResultHandler<T> {

	void handle(Object result);

}
