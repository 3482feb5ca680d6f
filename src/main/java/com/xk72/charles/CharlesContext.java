/*
 * Holds the one shared application state: the string bundle, the loaded configuration, the proxy
 * manager and the tool list. start must run before anything else; until it returns,
 * getConfiguration and getProxyManager give null. start reads the configuration from the given XML
 * file or builds defaults, creates the ProxyManager from it, then creates and updates every tool,
 * and registers a listener that prints each completed transaction. saveConfig writes that same
 * configuration object back to the file start was given.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.tools.AbstractTool;
import com.xk72.charles.tools.ClientProcessTool;
import com.xk72.charles.tools.DNSSpoofingTool;
import com.xk72.charles.tools.MapLocalTool;
import com.xk72.charles.tools.MirrorTool;
import com.xk72.charles.tools.NoCachingTool;
import com.xk72.charles.tools.PortForwardingTool;
import com.xk72.charles.tools.RefererEnhancementTool;
import com.xk72.charles.tools.ReverseProxiesTool;
import com.xk72.charles.tools.WhitelistTool;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CharlesContext {

	private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.CharlesContext");
	/**
	 * Created when the class loads; every AbstractTool takes it in a field initializer, so all
	 * tools share this context.
	 */
	private static final CharlesContext instance = new CharlesContext();

	private final ResourceBundle bundle = ResourceBundle.getBundle("com.xk72.charles.strings");
	private final List<AbstractTool> tools = new ArrayList<>();
	private CharlesConfiguration configuration;
	private ProxyManager proxyManager;
	/**
	 * Kept by start so saveConfig writes back to the file that was read, or creates it there.
	 */
	private File file;

	public static CharlesContext getInstance() {
		return instance;
	}

	public ResourceBundle getBundle() {
		return bundle;
	}

	public CharlesConfiguration getConfiguration() {
		return configuration;
	}

	public ProxyManager getProxyManager() {
		return proxyManager;
	}

	public List<AbstractTool> getTools() {
		return tools;
	}

	public void start(File file) throws IOException {
		this.file = file;
		// An existing file must hold a CharlesConfiguration, or the cast throws
		// ClassCastException; a missing file gets defaults and is only written on the first
		// saveConfig.
		if (file.exists()) try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(file))) {
			configuration = (CharlesConfiguration) decoder.readObject();
		}
		else configuration = new CharlesConfiguration();
		// Must follow loading, since the manager reads the configuration as it starts its server;
		// an IOException here leaves the tool list empty.
		proxyManager = new ProxyManager(configuration);
		tools.addAll(List.of(new ClientProcessTool(), new DNSSpoofingTool(), new MapLocalTool(), new MirrorTool(), new NoCachingTool(),
				new PortForwardingTool(), new RefererEnhancementTool(), new ReverseProxiesTool(), new WhitelistTool()));
		// Tools are created only after the proxy manager exists, because a filter tool's update
		// adds its filter to the manager's handler.
		for (AbstractTool tool : tools)
			tool.update();
		proxyManager.getHandler().add(new ProxyAdapter() {
			public void transactionComplete(ProxyEvent event) {
				Object notes = event.getAttribute("com.xk72.charles.NOTES");
				// Prints the event, its status and any notes attribute, e.g. "event -> 200" when
				// there are no notes.
				System.out.println(event + " -> " + event.getStatus() + (notes != null ? " " + notes : ""));
			}

			public int getOrder() {
				// Returns 1000, the same order value MainWindow's list listener gives.
				return 1000;
			}
		});
	}

	/**
	 * synchronized so two threads saving at once do not write the same file together.
	 */
	public synchronized void saveConfig() {
		try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
			// Location gets a delegate that saves it as a constructor call with its toString text,
			// so loading depends on Location(String) accepting that text again.
			encoder.setPersistenceDelegate(Location.class, new PersistenceDelegate() {
				protected Expression instantiate(Object location, Encoder out) {
					return new Expression(location, Location.class, "new", new Object[] { location.toString() });
				}
			});
			encoder.writeObject(configuration);
		} catch (IOException e) {
			// A failed save is only logged; the caller is not told and the settings in memory stay
			// as they are.
			error("Configuration", "Failed to save " + file, e);
		}
	}

	/**
	 * Logs at SEVERE with title and message joined by a colon; nothing is shown to the user.
	 */
	public void error(String title, String message, Throwable t) {
		LOGGER.log(Level.SEVERE, title + ": " + message, t);
	}

}
