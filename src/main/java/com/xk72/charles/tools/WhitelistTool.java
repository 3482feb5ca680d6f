/*
 * Declares a location-selecting tool with its own settings panel and a configuration that adds an
 * action code to the selected-hosts settings. isEnabledFor reports the tool as enabled exactly
 * when the given configuration's tool-enabled flag is set. The filter that createFilter builds
 * does the per-request work.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class WhitelistTool 
    extends AbstractLocationSelectingTool {

    static int defaultOrder = 60;

    public WhitelistTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Whitelist.name"));
    }

    public KeyStroke getAccelerator() {
        // The shortcut is the platform menu shortcut key plus Alt plus W.
        return KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
    }

    public SettingsPanel getSettingsPanel() {
        return new WhitelistToolSettingsPanel(this, getName());
    }

    public boolean hasSettingsPanel() {
        return true;
    }

    public Class<? extends Configuration> getConfigurationClass() {
        return WhitelistConfiguration.class;
    }

    protected final boolean isEnabledFor(EnabledToolConfiguration configuration) {
        // Only the tool-enabled flag is checked here; no other setting in the configuration
        // affects the result.
        return configuration.isToolEnabled();
    }

    protected final CharlesToolFilter createFilter() {
        return new WhitelistFilter(this);
    }

    public static class WhitelistConfiguration extends SelectedHostsToolConfiguration {

        // 0 drops the connection, 1 answers with a 403
        private int action;

        /**
         * The stored code is returned without any check, and since an int field defaults to 0, a
         * configuration that never sets it reports action 0.
         */
        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

    }

}
