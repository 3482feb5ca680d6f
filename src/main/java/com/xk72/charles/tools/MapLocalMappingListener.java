/*
 * Receives a mapping from a UI result callback and appends it to the mapping list it was given,
 * changing that list in place. If the tool is disabled, it is switched on. The tool is then
 * updated and the configuration saved.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.ResultHandler;

import java.util.List;

final class MapLocalMappingListener
        implements ResultHandler<MapLocalTool.MapLocalConfiguration.MapLocalMapping> {
    
    private List mappings;
    private MapLocalTool.MapLocalConfiguration configuration;
    private MapLocalTool tool;

    MapLocalMappingListener(MapLocalTool tool, List mappings, MapLocalTool.MapLocalConfiguration configuration) {
        this.tool = tool;
        this.mappings = mappings;
        this.configuration = configuration;
    }

    private void addMapping(MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping) {
        mappings.add(mapping);
        // Adding a mapping enables the tool if it was disabled.
        if (!configuration.isToolEnabled()) configuration.setToolEnabled(true);
        tool.update();
        tool.context.saveConfig();
    }

    public void handle(Object mapping) {
        // The raw Object is cast, so an argument that is not a mapping throws ClassCastException.
        addMapping((MapLocalTool.MapLocalConfiguration.MapLocalMapping)mapping);
    }

}
