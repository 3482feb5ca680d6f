/*
 * Declares a simple tool that supplies its localized name, blurb and help text, each read from the
 * application's resource bundle, and the filter that does its per-request work.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;

import java.util.logging.Logger;

public class RefererEnhancementTool 
    extends AbstractSimpleFilterTool {

    static final Logger logger = Logger.getLogger("com.xk72.charles.tools.RefererEnhancementTool");

    static int defaultOrder = 100;

    public RefererEnhancementTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.RefererEnhancement.name"));
    }

    protected final CharlesToolFilter createFilter() {
        return new RefererEnhancementFilter(this);
    }

    protected final String getBlurb() {
        return context.getBundle().getString("tools.RefererEnhancement.blurb");
    }

    protected final String getHelp() {
        return context.getBundle().getString("tools.RefererEnhancement.help");
    }

}
