/*
 * Defines a tool whose filter, built by createFilter, works on the locations the tool matches,
 * with its settings edited in a dedicated panel. Its configuration adds a save path to the
 * selected-hosts settings, and the tool can be activated only once that path is set. When the
 * configuration restricts matching to selected locations, a location matches only if it fits one
 * of those patterns; otherwise every location matches.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class MirrorTool 
extends AbstractFilterTool {

    static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.MirrorTool");

    static int defaultOrder = 200;

    public MirrorTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Mirror.name"));
    }

    public KeyStroke getAccelerator() {
        // The shortcut is the platform menu shortcut key plus Alt plus I; the toolkit supplies the
        // shortcut key, for example Command on macOS and Control on other systems.
        return KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
    }

    public boolean isActivatable() {
        MirrorConfiguration configuration = (MirrorConfiguration)getConfiguration();
        String path = configuration.getSavePath();
        // Only null blocks activation; an empty save path still counts as set.
        if (path == null) return false;

        return true;
    }

    public SettingsPanel getSettingsPanel() {
        return new MirrorToolSettingsPanel(this, getName());
    }

    public boolean hasSettingsPanel() {
        return true;
    }

    protected final CharlesToolFilter createFilter() {
        return new MirrorFilter(this);
    }

    public Class<? extends Configuration> getConfigurationClass() {
        return MirrorConfiguration.class;
    }

    protected final boolean matchesLocation(Location location) {
        // The cast works because MirrorConfiguration extends SelectedHostsToolConfiguration.
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration)getConfiguration();
        if (configuration.isUseSelectedLocations()) return LocationMatcher.matches(location, configuration.getLocations().getLocationPatterns());

        return true;
    }

    public static class MirrorConfiguration extends SelectedHostsToolConfiguration {

        private String savePath;

        public String getSavePath() {
            return savePath;
        }

        public void setSavePath(String savePath) {
            this.savePath = savePath;
        }

    }

}
