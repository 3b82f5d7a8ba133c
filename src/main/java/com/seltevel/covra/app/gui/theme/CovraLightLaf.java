/*
 * Defines a light FlatLaf look and feel that inherits everything from FlatMacLightLaf and
 * overrides only its reported name and its dark flag.
 */
package com.seltevel.covra.app.gui.theme;

import com.formdev.flatlaf.themes.FlatMacLightLaf;

/**
 * CovRA Light FlatLaf theme, based on FlatMacLightLaf.
 */
public class CovraLightLaf extends FlatMacLightLaf {
    
    public static final String NAME = "CovRA Light";
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isDark() {
        return false;
    }
}
