package com.seltevel.covra.app.gui.theme;

import com.formdev.flatlaf.themes.FlatMacDarkLaf;

/**
 * CovRA Dark FlatLaf theme, based on FlatMacDarkLaf.
 */
public class CovraDarkLaf extends FlatMacDarkLaf {
    
    public static final String NAME = "CovRA Dark";
    
    /**
     * Reports this theme's own name rather than the inherited FlatMacDarkLaf name.
     */
    @Override
    public String getName() {
        return NAME;
    }
}
