/*
 * Builds the settings panel for MirrorTool on top of the selected-hosts panel: an enable check
 * box, a save-directory row, the selected-locations check box and the locations table. The
 * constructor stores the tool and then calls init, which adds the save row through afterModePanel
 * and loads the current configuration into the widgets. preSave checks the directory when the tool
 * is being enabled. save then copies the path into a new MirrorConfiguration through
 * getPanelConfiguration and calls configurationUpdated, which asks the tool to update.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Settings panel for the Mirror tool. It adds a save-directory row below the mode selector.
 */
class MirrorToolSettingsPanel
    extends SelectedHostsToolSettingsPanel<MirrorTool.MirrorConfiguration> {

    /**
     * Read by getConfiguration, which init reaches through load, so it must be set before init is
     * called.
     */
    final MirrorTool tool;

    /**
     * Created in afterModePanel, so it stays null until init has run.
     */
    JTextField tfPath;

    public MirrorToolSettingsPanel(MirrorTool tool, String name) {
        super(name, CharlesContext.getInstance().getBundle().getString("tools.Mirror.blurb"));
        this.tool = tool;
        // ctx is the inherited CharlesContext field, which is already set when the super
        // constructor returns.
        setHelp(ctx.getBundle().getString("tools.Mirror.help"));

        // This must run after tool is assigned, because getConfiguration reads through it.
        init();
    }

    protected MirrorTool.MirrorConfiguration getConfiguration() {
        return (MirrorTool.MirrorConfiguration)tool.getConfiguration();
    }

    protected MirrorTool.MirrorConfiguration newConfiguration() {
        return new MirrorTool.MirrorConfiguration();
    }

    /**
     * The directory is checked only when the tool is being enabled, so a disabled tool can keep a
     * blank or stale path. Each failure throws before the base class saves anything.
     */
    public boolean preSave() {
        if (pMode.isEnabledSelected()) {
            // A path made only of spaces passes this test and is then judged by the existence
            // checks below.
            if (tfPath.getText() == null || tfPath.getText().length() == 0) throw new SettingsException(null, "Please choose a directory to save to before enabling the Mirror tool.");
            // A relative path resolves against the process's working directory, as java.io.File
            // does.
            File f = new File(tfPath.getText());
            if (!f.exists()) throw new SettingsException(null, "The chosen save directory does not exist.");
            if (!f.isDirectory()) throw new SettingsException(null, "The chosen save directory exists but is not a directory.");
        }
        return super.preSave();
    }

    protected void afterModePanel() {
        // The row is label, stretching text field, then the Choose button.
        JPanel pSavePath = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow][]"));
        pSavePath.add(new JLabel("Save to:"));
        tfPath = new JTextField();
        pSavePath.add(tfPath);
        JButton bChoose = new JButton("Choose…");
        bChoose.addActionListener(new ChooseSavePathListener(this));
        pSavePath.add(bChoose);
        // The save-path row is registered as dependent on the mode panel.
        pMode.addDependentComponent(pSavePath, false);
        add(pSavePath);
    }

    protected void configurationUpdated() {
        tool.update();
    }

    protected void getPanelConfiguration(MirrorTool.MirrorConfiguration configuration) {
        // Runs first so the selected-locations check box and table also reach the configuration.
        super.getPanelConfiguration(configuration);
        // The text is stored as typed. An empty string is only rejected by preSave when the tool
        // is enabled.
        configuration.setSavePath(tfPath.getText());
    }

    protected void setPanelConfiguration(MirrorTool.MirrorConfiguration configuration) {
        super.setPanelConfiguration(configuration);
        // A null save path clears the field, because JTextField.setText treats null as empty.
        tfPath.setText(configuration.getSavePath());
    }

}
