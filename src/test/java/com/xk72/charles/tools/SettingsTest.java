/*
 * Drives every tool's settings panel through load and save against the shared context, then checks
 * the saved config file and the live proxy behaviour, and separately checks that image filtering
 * keeps multi-resolution variants. The whitelist configuration is seeded before the loop so its
 * panel writes back non-default values. Port forwarding is the one panel edited through its
 * widgets, and the test ends by disabling it and rebinding its port, which throws if the forwarder
 * still holds that port.
 */
package com.xk72.charles.tools;

import com.xk72.charles.ImageFilters;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.PortForwardingTool.PortForwardingConfiguration.PortForwarding;
import com.xk72.net.Location;
import com.xk72.net.LocationPattern;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.Test;

import sun.awt.image.MultiResolutionCachedImage;

import static com.xk72.charles.Env.*;
import static org.junit.Assert.*;

public class SettingsTest {

	/**
	 * Depth-first search that returns the first descendant that is an instance of type and, when
	 * text is non-null, whose button text equals text; a non-null text casts the match to
	 * AbstractButton, so it only suits button types.
	 */
	private static Component find(Container container, Class<?> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return c;
			Component found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void everyPanelLoadsAndSavesItsTool() throws Exception {
		WhitelistTool.WhitelistConfiguration whitelist = (WhitelistTool.WhitelistConfiguration) tool(WhitelistTool.class).getConfiguration();
		whitelist.setAction(1);
		LocationPattern location = new LocationPattern();
		location.setLocation(new Location("*.whitelisted.test"));
		whitelist.getLocations().getLocationPatterns().add(location);
		int port = freePort();
		for (AbstractTool tool : ctx.getTools())
			if (tool.hasSettingsPanel()) {
				SettingsPanel panel = tool.getSettingsPanel();
				// Treats the panel as added to a displayed hierarchy before it is validated and
				// saved.
				panel.addNotify();
				if (tool instanceof PortForwardingTool) {
					((AbstractButton) find(panel, AbstractButton.class, "Enable " + tool.getName())).doClick();
					((AbstractButton) find(panel, AbstractButton.class, "Add")).doClick();
					JTable table = (JTable) find(panel, JTable.class, null);
					table.setValueAt(port, 0, 2);
					table.setValueAt("127.0.0.1", 0, 4);
					table.setValueAt(ORIGIN, 0, 5);
				}
				// preSave must accept every panel's current values, or save would write nothing
				// worth checking.
				assertTrue(panel.preSave());
				panel.save();
				// Each tool's name must appear in the config file right after its own panel saves.
				assertTrue(Files.readString(CONFIG.toPath()).contains("<string>" + tool.getName() + "</string>"));
			}
		assertTrue(Files.readString(CONFIG.toPath()).contains("<string>*.whitelisted.test</string>"));
		assertEquals(1, ((WhitelistTool.WhitelistConfiguration) tool(WhitelistTool.class).getConfiguration()).getAction());
		assertEquals(port, (int) ((PortForwarding) tool(PortForwardingTool.class).getPortForwardingConfiguration().getPortForwardings().get(0)).getSourcePort());
		// The status-prefixed response proves the forward is live, not just stored.
		assertTrue(get("http://127.0.0.1:" + port + "/").startsWith("200"));
		tool(PortForwardingTool.class).getPortForwardingConfiguration().setToolEnabled(false);
		tool(PortForwardingTool.class).update();
		// Binding succeeds only once update() has released the forwarded port, so the next test
		// can reuse it.
		new ServerSocket(port).close();
	}

	private static int pixel(Image image) throws InterruptedException {
		int[] pixel = new int[1];
		new PixelGrabber(image, 0, 0, 1, 1, pixel, 0, 1).grabPixels();
		// Masking drops alpha, so a pure blue pixel reads as 0xff.
		return pixel[0] & 0xffffff;
	}

	private static Image image(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	@Test
	public void imageFiltersFilterEachResolutionVariant() throws Exception {
		RGBImageFilter blue = new RGBImageFilter() {
			public int filterRGB(int x, int y, int rgb) {
				return 0xff0000ff;
			}
		};
		// A plain single-resolution image must come back filtered.
		assertEquals(0xff, pixel(ImageFilters.filter(image(4, 4), blue)));
		// A 4x4 base with a declared 8x8 variant; SettingsTest::image builds each variant at the
		// requested size, so the filter must wrap the mapper rather than only the base.
		Image filtered = ImageFilters.filter(new MultiResolutionCachedImage(4, 4, new Dimension2D[] { new Dimension(4, 4), new Dimension(8, 8) }, SettingsTest::image), blue);
		Image variant = ((MultiResolutionImage) filtered).getResolutionVariant(8, 8);
		assertEquals(8, variant.getWidth(null));
		// The 8x8 variant is blue too, so the filter was applied per variant.
		assertEquals(0xff, pixel(variant));
	}

}
