/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It is a plain MIDP Canvas that runs in full-screen mode, with only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here, whereas Nokia's FullCanvas throws IllegalStateException on
 * addCommand.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
