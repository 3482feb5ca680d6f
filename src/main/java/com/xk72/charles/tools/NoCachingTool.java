/*
 * Declares a simple tool whose name, blurb and help text come from the application's resource
 * bundle, and whose request handling is done by the filter that createFilter builds. Its shortcut
 * is the platform menu shortcut key plus Alt plus N.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class NoCachingTool
    extends AbstractSimpleFilterTool {

    static int defaultOrder = 100;

    public NoCachingTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.NoCaching.name"));
    }

    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
    }

    protected final CharlesToolFilter createFilter() {
        return new NoCachingFilter(this);
    }

    protected final String getBlurb() {
        return context.getBundle().getString("tools.NoCaching.blurb");
    }

    protected final String getHelp() {
        return context.getBundle().getString("tools.NoCaching.help");
    }

}
